/*
 * Robolectric tests that open EditorActivity through the app's editor intent. They check that the
 * intent resolves to that activity, that the space's preset is loaded with its root layer, and
 * that the root view sits in the preview at the render size. openEditor does the set-up and waits
 * for the preset, which loads in the background.
 */
package org.lansaza.lib.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KContext;
import org.lansaza.lib.R;
import org.lansaza.lib.render.RootLayerModule;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    /**
     * The app's editor intent opens the editor, which loads the space's preset for editing.
     */
    @Test
    public void editorIntentOpensEditorWithPreset() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        Intent intent = KAppUtils.createEditorIntent(context, new KContext.RenderState());
        // Resolved through the package manager, so the manifest's filter for the intent is checked
        // and not only the class the intent names.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        assertEquals(EditorActivity.class.getName(), info.activityInfo.name);

        EditorModules editor = EditorModules.getInstance(openEditor(intent));

        // A null key asks EditorModules for the preset's root module.
        assertTrue(editor.getModule(null) instanceof RootLayerModule);
    }

    /**
     * The editor's preview holds the preset's root view, laid out at the editor's render size.
     */
    @Test
    public void previewShowsRootViewAtRenderSize() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        EditorActivity activity = openEditor(KAppUtils.createEditorIntent(context, new KContext.RenderState()));
        EditorModules editor = EditorModules.getInstance(activity);

        View root = ((RootLayerModule) editor.getModule(null)).getLayerView();
        assertSame(activity.findViewById(R.id.preview_image), root.getParent());
        // Without this check, a root that was never laid out would pass the two size checks
        // whenever the render size is also zero.
        assertTrue(root.getWidth() > 0);
        assertEquals(editor.getRenderState().getWidthValue(), root.getWidth());
        assertEquals(editor.getRenderState().getHeightValue(), root.getHeight());
    }

    /**
     * Polls up to 100 times, 20 ms apart, until EditorModules has a preset, and does not fail on
     * timeout. A final idle then runs work posted once the preset arrived, such as putting the
     * root view into the preview.
     */
    private static EditorActivity openEditor(Intent intent) throws InterruptedException {
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        EditorModules editor = EditorModules.getInstance(activity);
        for (int i = 0; i < 100 && editor.getPreset() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        return activity;
    }
}
