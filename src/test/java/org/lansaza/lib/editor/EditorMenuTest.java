/*
 * Robolectric tests for the editor's own menu. They cover loading a stored preset through the
 * loader list, the requirements a preset shows on save, the discard prompt on leaving with
 * changes, and the auto save written when the editor is paused. openEditor builds the activity and
 * keeps its controller in fields shared with the tests, so that one test can pause it later. It
 * then waits for the first screen and returns the edited root. Views in dialogs and lists are
 * reached through the helpers layOut, card and find.
 */
package org.lansaza.lib.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.app.LoaderListActivity;
import org.lansaza.config.DeviceConfig;
import org.lansaza.config.variants.PresetVariant;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KContext;
import org.lansaza.lib.RenderContextImpl;
import org.lansaza.lib.options.TouchAction;
import org.lansaza.lib.render.PresetExporter;
import org.lansaza.lib.render.RenderModule;
import org.lansaza.lib.render.RenderModuleInflater;
import org.lansaza.lib.render.RootLayerModule;
import org.lansaza.lockscreen.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The editor's own menu: its global menu's load preset, the requirements checked on save, and
 * leaving with changes not saved.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorMenuTest {

    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * Kept so a test can move the activity through its lifecycle (pause) after openEditor has set
     * it up.
     */
    private ActivityController<EditorActivity> editor;
    private EditorActivity activity;

    /**
     * Polls up to 300 times, 10 ms apart and idling the main looper each time, so it waits about
     * three seconds. It returns silently on timeout, so callers assert afterwards.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    private RootLayerModule openEditor() throws InterruptedException {
        editor = Robolectric.buildActivity(EditorActivity.class, KAppUtils.createEditorIntent(context, new KContext.RenderState()))
                .setup();
        activity = editor.get();
        // The first screen's fragment appears only after the preset has loaded, so its presence
        // means the root module is ready.
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.editor_container) != null);
        return (RootLayerModule) EditorModules.getInstance(activity).getModule(null);
    }

    /**
     * A RecyclerView creates its child rows only during layout. Measuring exactly 1080 by 2000 and
     * laying it out makes getChildAt return rows.
     */
    private static RecyclerView layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        return list;
    }

    @Test
    public void loadPresetInTheMenuReplacesTheEditedPresetWithTheLoadersPick() throws Exception {
        // Mounted storage lets the public preset folder be written, and it is where the loader
        // looks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PresetVariant variant = PresetVariant.defaultVariant();
        File folder = new File(DeviceConfig.Companion.getKustomPublicFolder(), variant.getFolder());
        folder.mkdirs();
        // Built without the configuration context, so this preset exists apart from the editor's
        // and is used only to write the file.
        RootLayerModule stored = (RootLayerModule) new RenderContextImpl.RenderContextBuilder(context)
                .withConfigurationContext(false).build().getModule(null);
        RenderModule text = new RenderModuleInflater(stored).withParent(stored).withClassName("TextModule").buildModule();
        text.setValue("text_expression", "Picked");
        stored.addModule(text);
        // Named with the variant's extension inside the variant's folder, so the loader lists it
        // for this variant.
        new PresetExporter.Builder(stored).setTitle("Picked").build()
                .export(new FileOutputStream(new File(folder, "picked." + variant.getExtension())));
        RootLayerModule edited = openEditor();

        shadowOf(activity).clickMenuItem(R.id.action_editor_menu);
        // The menu is shown as a dialog, and its load item starts the loader for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.action_load_preset).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The loader is started by hand with the intent the editor asked for, since Robolectric
        // only records started activities.
        LoaderListActivity loader = Robolectric.buildActivity(LoaderListActivity.class, request.intent).setup().get();
        RecyclerView cards = (RecyclerView) ((ViewGroup) loader.findViewById(android.R.id.content)).getChildAt(0);
        // Cards are filled in the background, so this waits until the card titled "Picked" is laid
        // out.
        await(() -> card(cards, "Picked") != null);
        card(cards, "Picked").performClick();
        // The result the loader set on the click is handed back to the editor as the system would.
        shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(loader).getResultCode(), shadowOf(loader).getResultIntent());
        // The reference check waits for the editor to swap in the loaded root, which happens off
        // the main thread.
        await(() -> EditorModules.getInstance(activity).getModule(null) != edited);

        RootLayerModule root = (RootLayerModule) EditorModules.getInstance(activity).getModule(null);
        assertNotSame(edited, root);
        // The text module was added last to the stored preset, so it is the root's last child.
        assertEquals("Picked", root.getModules()[root.getModuleCount() - 1].getString("text_expression"));
        // the editor's screens are the new preset's
        ShadowLooper.idleMainLooper();
        // The first screen's fragment now edits the new root and not the one it was opened with.
        assertSame(root, ((ModulePrefsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.editor_container)).getModule());
    }

    @Test
    public void savingAsksForWhatThePresetNeedsAndLeavingWithChangesAsksFirst() throws Exception {
        RootLayerModule root = openEditor();
        // a touch event that plays music: the preset reads the music, so it needs notification access
        RenderModule text = new RenderModuleInflater(root).withParent(root).withClassName("TextModule").buildModule();
        root.addModule(text);
        text.addTouchEvent();
        // A music touch action makes the preset read music, which brings notification access into
        // the save dialog's list.
        text.setTouchEventValue(0, "action", TouchAction.MUSIC);
        shadowOf(activity).clickMenuItem(R.id.action_preset_save);
        // The requirements list is the first RecyclerView found in the save dialog's view tree,
        // and it must be laid out before it has rows.
        RecyclerView needs = layOut((RecyclerView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class));
        assertEquals(context.getString(R.string.editor_requirement_notification_access),
                ((TextView) needs.getChildAt(0).findViewById(R.id.title)).getText().toString());
        needs.getChildAt(0).performClick();
        // Tapping a requirement opens the system screen that grants it, here notification listener
        // settings.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        // Changed after the save: leaving asks first, and discard leaves
        await(() -> !EditorPresetManager.getInstance(activity).needsSave());
        Thread.sleep(5);
        text.setValue("text_expression", "Changed");
        // With unsaved changes, going back shows a prompt instead of finishing, so the activity is
        // not finishing yet.
        activity.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertFalse(activity.isFinishing());
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheForegroundWithChangesWritesAnAutoSave() throws Exception {
        RootLayerModule root = openEditor();
        // The editor's storage (the context it was made with, maybe an earlier test's)
        Context storage = EditorModules.getInstance(activity).getAndroidContext();
        KContext.RenderState state = EditorModules.getInstance(activity).getRenderState();
        // Earlier tests' restore points out of the way: no more than eleven are kept
        try (Stream<Path> files = Files.walk(storage.getDir("editor", Context.MODE_PRIVATE).toPath())) {
            files.filter(file -> file.getFileName().toString().matches("preset\\.\\d+\\.[am]\\.json")).forEach(file -> file.toFile().delete());
        }
        Thread.sleep(5);
        // Adding a module is the unsaved change that pausing should write out.
        root.addModule(new RenderModuleInflater(root).withParent(root).withClassName("TextModule").buildModule());

        // Pausing the activity is what leaving the foreground looks like, and it triggers the auto
        // save.
        editor.pause();
        await(() -> PresetBackups.getRestoreLabels(storage, state).length > 0);
        // The newest restore point comes first, and its label starts with the auto save text.
        assertTrue(PresetBackups.getRestoreLabels(storage, state)[0].startsWith(context.getString(R.string.editor_dialog_restore_auto)));
    }

    /**
     * Returns the first attached row whose title view shows exactly the given text, or null. Rows
     * not laid out are never seen.
     */
    private static View card(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.card_entry_title);
            if (text != null && text.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Depth-first search from the given view, returning the first view of the type in child order,
     * or null.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
