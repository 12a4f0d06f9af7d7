/*
 * A Robolectric test of the app picker opened from a touch event in the editor. It installs a
 * launchable activity in the shadow package manager and opens the editor, waiting for the preset.
 * It then adds a touch event to the root and starts DefaultPickerDialog for that event's "intent"
 * key. Finally it taps the listed app that is not this app itself and reads the stored intent URI
 * back.
 */
package org.lansaza.lib.editor.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.IntentFilter;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KContext;
import org.lansaza.lib.editor.EditorActivity;
import org.lansaza.lib.editor.EditorModules;
import org.lansaza.lib.render.RenderModule;
import org.lansaza.lockscreen.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DefaultPickerDialogTest {

    /**
     * In the editor, the app picker of a touch event lists the installed apps, and the app
     * tapped is stored as the event's intent.
     */
    @Test
    public void pickedAppIsStoredInTheTouchEvent() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        ComponentName clock = new ComponentName("com.example.clock", "com.example.clock.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The activity and its MAIN/LAUNCHER filter make the package manager report the clock as a
        // launchable app.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(clock);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(clock, launcher);

        Intent intent = KAppUtils.createEditorIntent(context, new KContext.RenderState());
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        EditorModules editor = EditorModules.getInstance(activity);
        // Polls until the preset has loaded, since the root module is needed before a touch event
        // can be added.
        for (int i = 0; i < 100 && editor.getPreset() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        RenderModule root = editor.getModule(null);
        // The new touch event is at index 0, which the picker's EVENT_INDEX argument below points
        // at.
        root.addTouchEvent();

        activity.createActionBuilder(DefaultPickerDialog.class, root)
                .withInt("org.lansaza.args.editor.EVENT_INDEX", 0)
                .withArg("org.lansaza.args.editor.PREF_KEY", "intent")
                .start();
        ShadowLooper.idleMainLooper();
        // Running pending fragment transactions makes the picker's fragment, and so its list view,
        // exist now.
        activity.getSupportFragmentManager().executePendingTransactions();
        ListView list = (ListView) activity.getSupportFragmentManager()
                .findFragmentById(R.id.editor_container).getView();
        // The installed apps: the clock and this app (its editor)
        assertEquals(2, list.getCount());
        PackageManager pm = context.getPackageManager();
        // The app's own launcher label identifies its row, since the order of the two rows is not
        // fixed.
        String own = String.valueOf(pm.resolveActivity(pm.getLaunchIntentForPackage(context.getPackageName()), 0).loadLabel(pm));
        // Taps whichever row is not this app, which is the clock.
        list.performItemClick(null, own.equals(list.getItemAtPosition(0)) ? 1 : 0, 0);
        ShadowLooper.idleMainLooper();

        // The pick is stored as a URI string in the event's "intent" value. Parsing it with the
        // intent scheme gives back its component.
        String uri = root.getTouchEventObject(0).get("intent").getAsString();
        assertEquals(clock, Intent.parseUri(uri, Intent.URI_INTENT_SCHEME).getComponent());
    }
}
