package org.lansaza.lib.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KContext;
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
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        assertEquals(EditorActivity.class.getName(), info.activityInfo.name);

        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        EditorModules editor = EditorModules.getInstance(activity);
        for (int i = 0; i < 100 && editor.getPreset() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        assertTrue(editor.getModule(null) instanceof RootLayerModule);
    }
}
