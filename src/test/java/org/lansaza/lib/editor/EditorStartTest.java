/*
 * Robolectric tests for the ways the editor is started: the launcher intent, an editor intent for
 * a notification, and a tap on a notification with no preset. They also cover the formula editor
 * opened for a module of the edited preset. openEditor waits for the first screen, and root reads
 * the preset's root through EditorModules. presenter builds a notification presenter for this
 * test's application, so that saved presets and taps are handled by the application the tests see.
 * Native graphics mode makes bitmaps decoded from rendered files carry real pixels.
 */
package org.lansaza.lib.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Selection;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.app.FormulaEditorActivity;
import org.lansaza.config.EnvConfig;
import org.lansaza.config.variants.PresetVariant;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KContext;
import org.lansaza.lib.R;
import org.lansaza.lib.notify.NotificationPresenter;
import org.lansaza.lib.render.RenderModule;
import org.lansaza.lib.render.RenderModuleInflater;
import org.lansaza.lib.render.RootLayerModule;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Where the editor starts: the launcher, a notification's editor intent, a tap on a notification.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorStartTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void launcherOpensTheEditorOnTheDefaultSpace() throws Exception {
        // The launcher intent comes from the manifest's launcher filter, so this checks that the
        // launcher entry is the editor.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        assertEquals(EditorActivity.class.getName(), launch.getComponent().getClassName());

        EditorActivity activity = openEditor(launch);

        // A plain launch edits the default variant's space 0.
        assertEquals(new EnvConfig(PresetVariant.getDefault(), 0), EditorModules.getInstance(activity).getRenderState().getVariant());
        assertTrue(root(activity) instanceof RootLayerModule);
    }

    /**
     * The notification editor edits notification 1's preset; Save stores it there, and the
     * notification, told by the editor's reload broadcast, draws it.
     */
    @Test
    public void notificationEditorSavesThePresetTheNotificationDraws() throws Exception {
        KContext.RenderState state = new KContext.RenderState();
        state.setNotificationId(1);
        EditorActivity activity = openEditor(KAppUtils.createEditorIntent(app, state));
        // Notification id 1 in the render state maps to the notification variant with index 1.
        assertEquals(new EnvConfig(PresetVariant.notification, 1), EditorModules.getInstance(activity).getRenderState().getVariant());

        RenderModule root = root(activity);
        // Removing every child leaves only the background, so the rendered centre pixel is the
        // background color.
        for (RenderModule module : ((RootLayerModule) root).getModules()) {
            ((RootLayerModule) root).removeModule(module);
        }
        // Opaque red, equal to Color.RED, which the drawn pixel is compared with below.
        root.setValue("background_color", "#FFFF0000");
        shadowOf(activity).clickMenuItem(R.id.action_preset_save);
        Intent reload = null;
        // Polls up to 100 times, 20 ms apart, over every recorded broadcast, keeping the last one
        // with the reload action.
        for (int i = 0; i < 100 && reload == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if ("org.lansaza.actions.RELOAD".equals(sent.getAction())) {
                    reload = sent;
                }
            }
        }
        assertNotNull(reload);
        // Defaults to 0 when the extra is missing, so the assertion below catches a broadcast
        // without an id.
        int notificationId = reload.getIntExtra("org.lansaza.extra.notificationId", 0);
        assertEquals(1, notificationId);

        // As the lock service does on that broadcast
        NotificationPresenter presenter = presenter();
        // The preset archive travels in the broadcast, so the presenter loads exactly what was
        // saved.
        presenter.loadArchive(notificationId, reload.getStringExtra("org.lansaza.extra.PRESET_ARCHIVE"));
        int drawn = 0;
        // Rendering happens in the background. The centre pixel of the notification's file is read
        // until it is red, and stays 0 while the file or bitmap is missing.
        for (int i = 0; i < 100 && drawn != Color.RED; i++) {
            Thread.sleep(20);
            File file = presenter.getNotificationFile(notificationId);
            Bitmap bitmap = file != null ? BitmapFactory.decodeFile(file.getPath()) : null;
            drawn = bitmap != null ? bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) : 0;
        }
        assertEquals(Color.RED, drawn);
    }

    @Test
    public void tapOnNotificationWithoutPresetOpensItsEditor() throws Exception {
        // Notification 5 has no preset, so the tap starts the editor for it instead of another
        // action.
        presenter().handleClick(new Intent().putExtra("org.lansaza.extra.notificationId", 5));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(EditorActivity.class.getName(), app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        EditorActivity activity = openEditor(started);
        // The intent from the tap carries notification 5, which the editor turns into the
        // notification variant with index 5.
        assertEquals(new EnvConfig(PresetVariant.notification, 5), EditorModules.getInstance(activity).getRenderState().getVariant());
    }

    /**
     * The formula editor, started for a module of the edited preset, previews its formula.
     */
    @Test
    public void formulaEditorPreviewsTheEditedModulesFormula() throws Exception {
        EditorActivity editor = openEditor(KAppUtils.createEditorIntent(app, new KContext.RenderState()));
        RootLayerModule root = (RootLayerModule) root(editor);
        RenderModule text = new RenderModuleInflater(root).withParent(root).withClassName("TextModule").buildModule();
        root.addModule(text);

        // The formula editor finds the module by its id in the edited preset. The expression "a
        // $2+3$" has one formula, which the preview shows evaluated: "a 5".
        FormulaEditorActivity formula = Robolectric.buildActivity(FormulaEditorActivity.class, new Intent(app, FormulaEditorActivity.class)
                .putExtra("org.lansaza.extra.MODULE_ID", text.getId())
                .putExtra("org.lansaza.extra.TEXT_EXPRESSION", "a $2+3$")).setup().get();
        TextView preview = formula.findViewById(org.lansaza.lockscreen.R.id.formula_editor_preview);
        // The preview is filled in the background, so this polls until it has text.
        for (int i = 0; i < 100 && preview.getText().length() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("a 5", preview.getText().toString());
        // The module is removed again once the check has passed, leaving the edited root without
        // it.
        root.removeModule(text);
    }

    /**
     * In the formula editor, a hint key tapped over a selection made backwards replaces it, and
     * the caret is left right after the inserted text.
     */
    @Test
    public void formulaEditorHintReplacesABackwardSelection() throws Exception {
        FormulaEditorActivity formula = Robolectric.buildActivity(FormulaEditorActivity.class, new Intent(app, FormulaEditorActivity.class)
                .putExtra("org.lansaza.extra.TEXT_EXPRESSION", "abcde")).setup().get();
        EditText editor = formula.findViewById(R.id.formula_text_input_editor);
        // A selection stretched back from the end to 2, as Shift+Left does
        editor.setSelection(5);
        // The anchor stays at 5 and the caret moves to 2, so "cde" is selected with its start
        // after its end.
        Selection.extendSelection(editor.getText(), 2);
        ViewGroup hints = formula.findViewById(org.lansaza.lockscreen.R.id.formula_editor_keyboard_hints);
        // The hint keys are "$ ( ) \" + - * /"
        hints.getChildAt(4).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("ab+", editor.getText().toString());
        assertEquals(3, editor.getSelectionStart());
        assertEquals(3, editor.getSelectionEnd());
    }

    /** A notification presenter of this test's application (the process's may keep an earlier test's). */
    private NotificationPresenter presenter() throws Exception {
        // The constructor that takes a Context is not public, so it is opened through reflection.
        Constructor<NotificationPresenter> create = NotificationPresenter.class.getDeclaredConstructor(Context.class);
        create.setAccessible(true);
        return create.newInstance(app);
    }

    /**
     * Polls up to 100 times, 20 ms apart, until the editor container holds a fragment, and does
     * not fail on timeout.
     */
    private static EditorActivity openEditor(Intent intent) throws InterruptedException {
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        for (int i = 0; i < 100 && screen(activity) == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return activity;
    }

    private static Fragment screen(EditorActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(org.lansaza.lockscreen.R.id.editor_container);
    }

    /** The module the editor's first screen shows: the root of the space's preset. */
    private static RenderModule root(EditorActivity activity) {
        // Asserting the screen exists makes a timed-out open fail here, instead of returning a
        // root the editor never showed.
        RenderModule shown = EditorModules.getInstance(activity).getModule(null);
        assertNotNull(screen(activity));
        return shown;
    }
}
