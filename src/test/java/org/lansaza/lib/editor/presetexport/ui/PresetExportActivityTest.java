/*
 * Exports a Komponent from the editor and follows each result to where it ends up. The editor is
 * built with a new Komponent on its root, and the Export menu item's intent is checked to resolve
 * to the export screen. That intent is opened three times: with a blank title, which is refused;
 * with a title, which writes the preset file that the loader then lists; and in image mode, which
 * sends a share chooser. A card picked from the loader is also fed to the module list and attached
 * to the root. The helpers `await` and `open` drive the main looper, because the screens load and
 * write in the background.
 */
package org.lansaza.lib.editor.presetexport.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.app.LoaderListActivity;
import org.lansaza.config.BuildEnv;
import org.lansaza.config.DeviceConfig;
import org.lansaza.config.variants.PresetVariant;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KContext;
import org.lansaza.lib.editor.EditorActivity;
import org.lansaza.lib.editor.EditorModules;
import org.lansaza.lib.editor.ModulePrefsFragment;
import org.lansaza.lib.editor.dialogs.ModuleListFragment;
import org.lansaza.lib.render.KomponentModule;
import org.lansaza.lib.render.RenderModule;
import org.lansaza.lib.render.RootLayerModule;
import org.lansaza.lockscreen.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A Komponent exported from its settings page's "Export": as a preset file that the loader lists,
 * and as an image shared through the FileProvider; never without a title.
 */
@RunWith(RobolectricTestRunner.class)
public class PresetExportActivityTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    /**
     * Polls up to 500 times, idling the main looper and sleeping 10 ms each time, so it waits
     * about 5 s at most. It returns quietly on timeout and leaves the failure to the assertion
     * that follows it.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Whether a view of the tree shows the text. */
    private static boolean shows(View view, String text) {
        // Needs an exact match of the whole text, so "Sun dial" does not match "Sun dial 2". An
        // EditText is a TextView, so typed text also counts as shown.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            // Depth first, returning at the first child whose subtree shows the text.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The export screen opened for the intent, its settings read, with the title typed in. */
    private static PresetExportActivity open(Intent intent, String title) throws InterruptedException {
        // `setup()` runs the screen through create, start and resume. There is no condition to
        // wait on, so the loop below gives the background load of the settings a fixed twenty
        // idles of 10 ms each before the title is typed.
        PresetExportActivity screen = Robolectric.buildActivity(PresetExportActivity.class, intent).setup().get();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        ((EditText) screen.findViewById(R.id.edit_title)).setText(title);
        return screen;
    }

    @Test
    public void aKomponentIsExportedAsAFileTheLoaderListsAndAsASharedImageButNotWithoutATitle() throws Exception {
        // The preset is exported to the public folder, so external storage is reported as mounted
        // before any export runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class,
                KAppUtils.createEditorIntent(context, new KContext.RenderState())).setup().get();
        // Modules load in the background. `getModule(null)` returns the root once it is ready, and
        // the root is cast on the next line.
        await(() -> EditorModules.getInstance(context).getModule(null) != null);
        RootLayerModule root = (RootLayerModule) EditorModules.getInstance(context).getModule(null);
        KomponentModule komponent = new KomponentModule(root, root, null);
        root.addModule(komponent);
        // Opens the Komponent's settings pages, where the Export item lives. The idle lets the
        // fragment transaction finish before the menu is used.
        editor.request(ModulePrefsFragment.class, komponent).start();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(editor).clickMenuItem(R.id.action_export);
        // The menu click starts the export screen for a result. Its request code is kept so the
        // result can be handed back at the OK step.
        ShadowActivity.IntentForResult export = shadowOf(editor).getNextStartedActivityForResult();
        Intent intent = export.intent;
        // Resolving the intent, rather than launching it, checks that it targets the export
        // screen.
        assertEquals(PresetExportActivity.class.getName(),
                context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        // No title: refused with the view model's error, and nothing is written
        File folder = new File(DeviceConfig.Companion.getKustomPublicFolder(), PresetVariant.komponent.getFolder());
        // The file the test expects for the title "Sun dial": the space becomes an underscore, in
        // the Komponent folder.
        File file = new File(folder, "Sun_dial.kmpn");
        // Removes a file left by an earlier run, which would otherwise fail the `assertFalse`
        // below.
        file.delete();
        // A title of a single space counts as no title.
        PresetExportActivity screen = open(intent, " ");
        screen.findViewById(R.id.button_export).performClick();
        await(() -> shows(screen.getWindow().getDecorView(), "Can't export preset, info is not valid"));
        assertTrue(shows(screen.getWindow().getDecorView(), "Can't export preset, info is not valid"));
        // A refused export keeps the screen open.
        assertFalse(screen.isFinishing());
        assertFalse(file.exists());

        // A title: the file is written, the screen answers OK, and the loader lists it by title
        ((EditText) screen.findViewById(R.id.edit_title)).setText("Sun dial");
        screen.findViewById(R.id.button_export).performClick();
        // The screen finishes only after the write, so waiting on `isFinishing` also waits for the
        // file.
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Hands the result to the editor as the system would, with the same request code it used
        // to start the export.
        shadowOf(editor).callOnActivityResult(export.requestCode, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertTrue(file.isFile());
        // The loader lists only presets with the extension given in the extra. Setting the package
        // keeps the action inside this app.
        Intent loader = new Intent("org.lansaza.APP_LOADER").setPackage(context.getPackageName())
                .putExtra("kustom.loader.extra.PRESET_EXTENSION", PresetVariant.komponent.getExtension());
        ActivityController<LoaderListActivity> list = Robolectric.buildActivity(LoaderListActivity.class, loader).setup();
        // The card list is taken to be the first child of the content view.
        RecyclerView cards = (RecyclerView) ((ViewGroup) list.get().findViewById(android.R.id.content)).getChildAt(0);
        await(() -> shows(cards, "Sun dial"));
        assertTrue(shows(cards, "Sun dial"));

        // Picked from the module list opened at the first place, it is attached there
        for (int i = 0; i < cards.getChildCount(); i++) {
            // Clicking the card sets the loader's result, which is used below as the answer to the
            // module list's picker.
            if (shows(cards.getChildAt(i), "Sun dial")) cards.getChildAt(i).performClick();
        }
        // Index 0 is where the picked module will be attached.
        editor.fragmentBuilder(ModuleListFragment.class, root).putInt(ModuleListFragment.MODULE_INDEX_ARG, 0).setModal().show();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = editor.getSupportFragmentManager().findFragmentById(R.id.editor_container).requireView().findViewById(R.id.list);
        // Robolectric lays nothing out by itself. Without a measure and layout the grid has no
        // child views to click.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);
        // The Komponent comes first
        grid.getChildAt(0).performClick();
        // Clicking the Komponent entry starts the loader for a result. It is answered with the
        // result the loader screen already set from the card click.
        ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        shadowOf(editor).callOnActivityResult(picker.requestCode, Activity.RESULT_OK, shadowOf(list.get()).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        RenderModule attached = root.getModules()[0];
        // The attached module is a new Komponent built from the file, not the instance made at the
        // start.
        assertTrue(attached instanceof KomponentModule && attached != komponent);
        root.removeModule(attached);

        // As an image: shared as a content uri of the app's FileProvider
        PresetExportActivity imageScreen = open(intent, "Sun dial");
        // Clears anything started earlier, so the `peek` below sees only the share chooser.
        shadowOf(imageScreen).clearNextStartedActivities();
        imageScreen.findViewById(R.id.export_mode_image).performClick();
        imageScreen.findViewById(R.id.button_export).performClick();
        await(() -> shadowOf(imageScreen).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(imageScreen).getNextStartedActivity();
        // The chooser carries the actual send intent in `EXTRA_INTENT`.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        assertEquals(BuildEnv.getFileProviderAuthority(context), image.getAuthority());
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(imageScreen.findViewById(R.id.button_export).isEnabled());
        // Leaves the root without the Komponent again.
        root.removeModule(komponent);
    }
}
