/*
 * Builds presets from JSON in a 400 by 400 off-screen context, draws the root layer to a bitmap
 * and checks pixels, text views and stored values. It also reads a battery series from the broker.
 * render wraps the given module JSON in a root with a black background. Native graphics mode makes
 * the bitmap hold pixels that were really drawn.
 */
package org.lansaza.lib.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.lib.KContext;
import org.lansaza.lib.RenderContextImpl;
import org.lansaza.lib.brokers.BrokerManager;
import org.lansaza.lib.brokers.BrokerType;
import org.lansaza.lib.options.SeriesMode;
import org.lansaza.lib.render.view.TextModuleView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderTreeTest {

    /**
     * A black root holding an overlap layer at top left. The layer contains a 50 by 50 green
     * square at top left, a formula text at bottom right and a progress bar at level 50 at the
     * bottom.
     */
    private static final String PRESET = "{\"preset_info\": {\"version\": 13, \"title\": \"Tree\"},"
            + " \"preset_root\": {\"internal_type\": \"RootLayerModule\", \"background_color\": \"#FF000000\","
            + " \"internal_modules\": [{\"internal_type\": \"OverlapLayerModule\", \"internal_id\": \"layer\","
            + " \"position_anchor\": \"TOP_LEFT\", \"internal_modules\": ["
            + "{\"internal_type\": \"ShapeModule\", \"internal_id\": \"shape\", \"position_anchor\": \"TOP_LEFT\","
            + " \"shape_type\": \"RECT\", \"shape_width\": 50, \"shape_height\": 50, \"paint_color\": \"#FF00FF00\"},"
            + "{\"internal_type\": \"TextModule\", \"internal_id\": \"text\", \"position_anchor\": \"BOTTOM_RIGHT\","
            + " \"text_expression\": \"$2+2$\", \"text_size\": 20, \"paint_color\": \"#FFFFFFFF\"},"
            + "{\"internal_type\": \"ProgressModule\", \"internal_id\": \"progress\", \"position_anchor\": \"BOTTOM\","
            + " \"progress_progress\": \"CUSTOM\", \"progress_level\": 50, \"color_fgcolor\": \"#FFFF0000\"}]}]}}";

    /**
     * A preset from JSON is laid out at the render size and drawn: the formula text shows its
     * value and the shape stands in its color at its place (50 units are 100 pixels here).
     */
    @Test
    public void presetTreeIsLaidOutAndDrawn() {
        Context context = ApplicationProvider.getApplicationContext();
        KContext.RenderState state = new KContext.RenderState();
        state.setSize(400, 400);
        KContext kContext = new RenderContextImpl.RenderContextBuilder(context)
                .withConfigurationContext(false)
                .withPresetJson(PRESET)
                .withRenderInfo(state)
                .build();
        RootLayerModule root = (RootLayerModule) kContext.getModule(null);

        Bitmap bitmap = root.createBitmap(400, 400);

        assertEquals(400, bitmap.getWidth());
        // The text view holds the evaluated formula: $2+2$ shows as 4.
        assertEquals("4", ((TextModuleView) root.findModule("text").getView()).getText());
        // At this size the 50 unit square covers pixels 0 to 99, so (10, 10) and (50, 50) are
        // green and (150, 10) is not.
        assertEquals(0xFF00FF00, bitmap.getPixel(10, 10));
        assertEquals(0xFF00FF00, bitmap.getPixel(50, 50));
        assertNotEquals(0xFF00FF00, bitmap.getPixel(150, 10));
        assertTrue(root.findModule("layer") instanceof OverlapLayerModule);
        // With the true flag the stored formula itself comes back, not its value. Here the module
        // is found through the context rather than through the root.
        assertEquals("$2+2$", kContext.getModule("text").getString("text_expression", true));
        assertEquals("RECT", root.findModule("shape").getString("shape_type"));
    }

    private static KContext render(String modules) {
        KContext.RenderState state = new KContext.RenderState();
        state.setSize(400, 400);
        return new RenderContextImpl.RenderContextBuilder(ApplicationProvider.getApplicationContext())
                .withConfigurationContext(false)
                .withPresetJson("{\"preset_info\": {\"version\": 13}, \"preset_root\": {\"internal_type\":"
                        + " \"RootLayerModule\", \"background_color\": \"#FF000000\", \"internal_modules\": ["
                        + modules + "]}}")
                .withRenderInfo(state)
                .build();
    }

    /**
     * A layer that is never visible keeps its shape off the bitmap.
     */
    @Test
    public void aHiddenLayerDrawsNothing() {
        RootLayerModule root = (RootLayerModule) render("{\"internal_type\": \"OverlapLayerModule\","
                + " \"config_visible\": \"NEVER\", \"position_anchor\": \"TOP_LEFT\", \"internal_modules\": ["
                + "{\"internal_type\": \"ShapeModule\", \"position_anchor\": \"TOP_LEFT\", \"shape_type\": \"RECT\","
                + " \"shape_width\": 50, \"shape_height\": 50, \"paint_color\": \"#FF00FF00\"}]}").getModule(null);

        // With config_visible NEVER the square inside the layer is not drawn, so (10, 10) is not
        // green.
        assertNotEquals(0xFF00FF00, root.createBitmap(400, 400).getPixel(10, 10));
    }

    /**
     * A text module with no text and the words capitalized is built and drawn, its text empty.
     */
    @Test
    public void anEmptyTextWithCapitalizedWordsRenders() {
        RootLayerModule root = (RootLayerModule) render("{\"internal_type\": \"TextModule\", \"internal_id\":"
                + " \"text\", \"text_expression\": \"\", \"text_filter\": [\"CAPITALIZE_WORDS\"]}").getModule(null);

        // Drawing must not fail when empty text goes through the CAPITALIZE_WORDS filter. The
        // bitmap still has the requested width, and the view's text stays empty.
        assertEquals(400, root.createBitmap(400, 400).getWidth());
        assertEquals("", ((TextModuleView) root.findModule("text").getView()).getText());
    }

    /**
     * At 100% the battery tens series stands on its last bar, within the bars it counts.
     */
    @Test
    public void aFullBatteryIsTheLastOfTenBars() {
        KContext kContext = render("");
        Intent full = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100);
        // BrokerManager.reset drops existing brokers, so the battery broker is created anew for
        // this context before the broadcast is sent.
        BrokerManager.reset();
        kContext.getBroker(BrokerType.BATTERY);
        // A sticky ACTION_BATTERY_CHANGED at level 100 of scale 100 is sent, and the main looper
        // is idled so it is delivered.
        kContext.getAndroidContext().sendStickyBroadcast(full);
        shadowOf(Looper.getMainLooper()).idle();

        // A full battery counts 10 bars and stands on index 9, the last one when counting from 0.
        assertEquals(10, SeriesMode.BATTERY_10.getCount(kContext, 0));
        assertEquals(9, SeriesMode.BATTERY_10.getCurrent(kContext, null));
    }
}
