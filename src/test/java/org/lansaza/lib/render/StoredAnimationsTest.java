/*
 * Loads presets from JSON through the render context builder on a 400 by 400 render state and
 * checks how module animations come out. An old preset's animation_mode field must turn into an
 * entry of the module's stored animations array, and a current animation that leaves out vbars
 * must still let its layer draw. The NATIVE graphics mode gives real bitmap pixels to check.
 */
package org.lansaza.lib.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonArray;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.lib.KContext;
import org.lansaza.lib.RenderContextImpl;
import org.lansaza.lib.options.AnimationAction;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoredAnimationsTest {

    /**
     * Builds a context without a configuration context, with the preset JSON and a 400 by 400
     * render state, and casts the module returned for a null key to RootLayerModule; a preset
     * whose root is another type fails the cast.
     */
    private static RootLayerModule load(String preset) {
        Context context = ApplicationProvider.getApplicationContext();
        KContext.RenderState state = new KContext.RenderState();
        state.setSize(400, 400);
        KContext kContext = new RenderContextImpl.RenderContextBuilder(context)
                .withConfigurationContext(false)
                .withPresetJson(preset)
                .withRenderInfo(state)
                .build();
        return (RootLayerModule) kContext.getModule(null);
    }

    /** A version 2 preset's animation_mode=FADE becomes one FADE animation of its module. */
    @Test
    public void oldFadeModeIsUpgradedToOneFadeAnimation() {
        RootLayerModule root = load("{\"preset_info\": {\"version\": 2}, \"preset_root\": {\"internal_modules\": ["
                + "{\"internal_type\": \"ShapeModule\", \"internal_id\": \"shape\", \"animation_mode\": \"FADE\"}]}}");

        // Reads the upgrade back from the module's stored JSON under PREF_ANIMATIONS, not from a
        // running animation.
        JsonArray animations = root.findModule("shape").getJsonArray(RenderModule.PREF_ANIMATIONS);

        assertEquals(1, animations.size());
        // Wraps the single entry in an AnimationModule under the root only to read its action.
        assertEquals(AnimationAction.FADE, new AnimationModule(root, animations.get(0).getAsJsonObject()).getAction());
    }

    /** A current preset whose animation leaves out "vbars" (its default) loads and draws its module. */
    @Test
    public void anAnimationWithoutVisualizerBarsLoadsAndRenders() {
        RootLayerModule root = load("{\"preset_info\": {\"version\": 13}, \"preset_root\": {\"internal_modules\": ["
                + "{\"internal_type\": \"OverlapLayerModule\", \"internal_id\": \"layer\", \"position_anchor\": \"TOP_LEFT\","
                + " \"internal_animations\": [{\"type\": \"SCROLL\", \"action\": \"SCROLL\"}], \"internal_modules\": ["
                + "{\"internal_type\": \"ShapeModule\", \"position_anchor\": \"TOP_LEFT\", \"shape_type\": \"RECT\","
                + " \"shape_width\": 50, \"shape_height\": 50, \"paint_color\": \"#FF00FF00\"}]}]}}");

        Bitmap bitmap = root.createBitmap(400, 400);

        assertNotNull(root.findModule("layer").getAnimationHelper());
        int[] pixels = new int[400 * 400];
        bitmap.getPixels(pixels, 0, 400, 0, 0, 400, 400);
        // The 50 by 50 green rectangle sits at the top left inside the scrolling layer. Any one
        // pixel of exactly 0xFF00FF00 passes, so blended edge pixels don't matter.
        assertTrue(Arrays.stream(pixels).anyMatch(pixel -> pixel == 0xFF00FF00));
    }
}
