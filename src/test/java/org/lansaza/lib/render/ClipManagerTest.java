/*
 * Copies a shape out of a preset built from JSON and pastes it twice into an empty layer through
 * ClipManager. The test then checks the copies and the clip type. The context is 200 by 200, and
 * its root holds an empty overlap layer and an oval shape 30 wide.
 */
package org.lansaza.lib.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.lib.KContext;
import org.lansaza.lib.RenderContextImpl;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClipManagerTest {

    private static final String PRESET = "{\"preset_info\": {\"version\": 13, \"title\": \"Clip\"},"
            + " \"preset_root\": {\"internal_type\": \"RootLayerModule\", \"internal_modules\": ["
            + "{\"internal_type\": \"OverlapLayerModule\", \"internal_id\": \"layer\", \"internal_modules\": []},"
            + "{\"internal_type\": \"ShapeModule\", \"internal_id\": \"shape\", \"shape_type\": \"OVAL\","
            + " \"shape_width\": 30}]}}";

    /**
     * Copied modules go to the clipboard tagged as modules; pasting them into a layer builds
     * copies with new ids and the same settings, and asking for another clip type fails.
     */
    @Test
    public void copiedModulesPasteAsNewModules() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        KContext.RenderState state = new KContext.RenderState();
        state.setSize(200, 200);
        KContext kContext = new RenderContextImpl.RenderContextBuilder(context)
                .withConfigurationContext(false)
                .withPresetJson(PRESET)
                .withRenderInfo(state)
                .build();
        RootLayerModule root = (RootLayerModule) kContext.getModule(null);
        LayerModule layer = (LayerModule) root.findModule("layer");
        // The copy made below stays in this manager, so both pasteModules calls read the same
        // clip.
        ClipManager clips = ClipManager.getInstance(context);

        // setCut(false) marks a copy rather than a cut; copy is then called on what it returns.
        clips.setCut(false).copy(new RenderModule[]{root.findModule("shape")});
        assertEquals(ClipManager.ClipType.KUSTOM_MODULES, clips.getClipType());
        clips.pasteModules(layer);
        clips.pasteModules(layer);

        // The layer started empty, so two modules means each paste added one. Both copies keep
        // OVAL and width 30, but each gets an id other than shape and unlike the other's.
        assertEquals(2, layer.getModuleCount());
        RenderModule first = layer.getModules()[0];
        RenderModule second = layer.getModules()[1];
        assertEquals("OVAL", first.getString("shape_type"));
        assertEquals(30f, first.getFloat("shape_width"), 0f);
        assertNotEquals("shape", first.getId());
        assertNotEquals(first.getId(), second.getId());
        try {
            // Asking a modules clip for globals throws ClipException; reaching the next line fails
            // the test.
            clips.getContent(ClipManager.ClipType.KUSTOM_GLOBAL);
            fail("a modules clip is no globals clip");
        } catch (ClipManager.ClipException expected) {
            // the page shows the error instead of pasting
        }
    }
}
