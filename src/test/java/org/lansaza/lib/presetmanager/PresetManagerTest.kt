/*
 * Stores a preset JSON for space 0 of the default variant through LocalConfigProvider, then asks
 * PresetManager to load that space and waits on its state flow. Once the state leaves
 * NOT_INITIALIZED and LOADING it must be READY. The shape must then be found by id, and the root
 * layer must draw at the render state's size. Native graphics mode is set so the bitmap holds
 * pixels that were really drawn.
 */
package org.lansaza.lib.presetmanager

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaza.config.BuildEnv
import org.lansaza.config.SpaceId
import org.lansaza.config.provider.LocalConfigProvider
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PresetManagerTest {

    private val preset = """{"preset_info": {"version": 13, "title": "Space"},
        "preset_root": {"internal_type": "RootLayerModule", "background_color": "#FF000000",
        "internal_modules": [{"internal_type": "ShapeModule", "internal_id": "shape",
        "position_anchor": "TOP_LEFT", "shape_type": "RECT", "shape_width": 50, "shape_height": 50,
        "paint_color": "#FF00FF00"}]}}"""

    /**
     * The preset stored for a space is loaded for the space's render state, its modules are found
     * by id and it draws.
     */
    @Test
    fun theStoredPresetOfASpaceLoadsAndDraws() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val space = SpaceId(BuildEnv.defaultVariant, 0)
        // The file is named by the variant's config name for the space id, which is where the load
        // request below must find it.
        LocalConfigProvider.openOutputStream(context, "config", space.variant.getConfigName(space.id))
            .use { it.write(preset.toByteArray()) }
        val manager = PresetManager.get(context)

        manager.queueRequest(LoadPresetRequest(space, null))
        // Waits up to 20 seconds for the first state that is neither NOT_INITIALIZED nor LOADING.
        // A failure state therefore also ends the wait, and its message shows in the assertion
        // below.
        val state = withTimeout(20000) { manager.state.first { it.type != PresetManagerStateType.NOT_INITIALIZED && it.type != PresetManagerStateType.LOADING } }

        assertEquals(state.message, PresetManagerStateType.READY, state.type)
        assertEquals("RECT", manager.getModule("shape")!!.getString("shape_type"))
        val root = manager.getPreset()!!.rootLayer
        val bitmap = root.createBitmap(root.renderState.widthValue.toFloat(), root.renderState.heightValue.toFloat())
        // These literals are Longs in Kotlin, so toInt gives the signed ARGB int that getPixel
        // returns. (2, 2) lies in the green 50 by 50 square anchored top left, while two pixels in
        // from the bottom right corner only the black background shows.
        assertEquals(0xFF00FF00.toInt(), bitmap.getPixel(2, 2))
        assertEquals(0xFF000000.toInt(), bitmap.getPixel(bitmap.width - 2, bitmap.height - 2))
    }
}
