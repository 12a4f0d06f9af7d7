/*
 * Turns a render-module tree into home-screen RemoteViews: updateRemoteViews wraps a finished
 * bitmap in the content layout, and applyTouchAreas adds one clickable overlay per touchable
 * module. The touchModules list is the state these methods share. rebuildTouchCache fills it by
 * walking the tree, so it has to run before applyTouchAreas or getModuleUpdateFlags, which
 * otherwise see an empty or outdated list. getModuleUpdateFlags looks up a cached module by id and
 * runs its touch events to work out what needs redrawing.
 */
package org.lansaza.lib.widget

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.widget.RemoteViews
import androidx.annotation.LayoutRes
import org.lansaza.lockscreen.R
import org.lansaza.lib.KContext
import org.lansaza.lib.KLog
import org.lansaza.lib.UpdateFlags
import org.lansaza.lib.extensions.toPendingIntent
import org.lansaza.lib.render.LayerModule
import org.lansaza.lib.render.RenderModule
import org.lansaza.lib.render.RootLayerModule

abstract class RemoteWidgetRenderer(context: Context): KContext {

    private val appContext: Context = KContext.wrapContext(context)

    /**
     * Filled only by collectTouchModules; a module is added once for each of its events that has
     * an action, so it can appear more than once.
     */
    private val touchModules = ArrayList<RenderModule>()

    override fun getAndroidContext(): Context = appContext

    /**
     * root is true only for the click that covers the whole container.
     */
    protected abstract fun createClickIntent(moduleId: String, root: Boolean = false): Intent

    /**
     * Pixel touch rectangles are divided by this to get the padding passed to the touch-area
     * views.
     */
    protected abstract val density: Float

    /**
     * Returns the RemoteViews layout to use for the content
     */
    @get:LayoutRes
    open val contentLayout: Int
        get() = R.layout.kw_remoteviews_content_center_crop

    protected fun applyTouchAreas(rootModule: RootLayerModule?, rootView: RemoteViews){
        // Clears earlier overlays so repeated calls don't stack touch areas.
        rootView.removeAllViews(R.id.touch_container)
        // The container click is set before the early return below, so it applies even when there
        // is no root canvas; a null root gives an empty id.
        rootView.setOnClickPendingIntent(
                R.id.container,
                createClickIntent(rootModule?.id ?: "", true)
                        .toPendingIntent(androidContext)
        )
        val rect = Rect()
        val rectF = RectF()
        val canvas = rootModule?.getRootLayerView() ?: return
        // The root is left out because the container click already covers it, and only modules
        // whose touch rect is found and that are visible get an overlay.
        for (module in touchModules.filter {
            it !is RootLayerModule && it.getTouchRect(rect, rectF, canvas) && it.isVisible()
        }) {
            val touchEvents = module.touchEvents
            // Only the first touch event is checked: an intent action is launched directly, and
            // anything else goes through createClickIntent with the module id.
            val intent = if (touchEvents != null && touchEvents.size > 0
                    && module.touchEvents?.get(0)?.isIntentAction() == true) {
                module.touchEvents!![0].parseIntent()
            } else {
                createClickIntent(module.id)
            }
            RemoteViews(
                    androidContext.packageName,
                    R.layout.kw_remoteviews_touch_area
            ).let {
                // Padding insets the touch area to the rect, for example canvas width 400, rect
                // left 100, right 300 and density 2 give left and right padding of 50.
                it.setViewPadding(
                        R.id.touch_padding,
                        (rect.left / density).toInt(),
                        (rect.top / density).toInt(),
                        ((canvas.width - rect.right) / density).toInt(),
                        ((canvas.height - rect.bottom) / density).toInt()
                )
                it.setOnClickPendingIntent(
                        R.id.touch_area,
                        intent!!.toPendingIntent(androidContext)
                )
                rootView.addView(R.id.touch_container, it)
            }
        }
    }

    /**
     * Every event is executed against one shared UpdateFlags. Once any execute returns true,
     * updated stays true and is passed to the later events. Flags are returned only if something
     * updated and set a flag; otherwise FLAG_UPDATE_NONE.
     */
    fun getModuleUpdateFlags(moduleId: String): UpdateFlags {
        touchModules.firstOrNull { it.id == moduleId }?.let { module ->
            val flags = UpdateFlags()
            var updated = false
            module.touchEvents?.forEach {
                if ( it.execute(flags, null, updated) || updated) updated = true
            }
            if (updated && !flags.isEmpty) {
                return flags
            }
            return UpdateFlags.FLAG_UPDATE_NONE
        }
        KLog.warn(WidgetLogTag.TAG, "Module $moduleId not found in touch cache")
        return UpdateFlags.FLAG_UPDATE_NONE

    }

    /**
     * Depth-first walk: a layer's own events are checked, then nested layers recurse and other
     * children are checked directly; a null layer adds nothing.
     */
    private fun collectTouchModules(layerModule: LayerModule?) {
        layerModule?.touchEvents?.let { events ->
            events.forEach {
                if (it.hasAction()) {
                    touchModules.add(layerModule)
                }
            }
        }
        layerModule?.let { layer ->
            layer.getChildModules()?.forEach { module ->
                if (module is LayerModule) {
                    collectTouchModules(module)
                } else {
                    module?.touchEvents?.let { events ->
                        events.forEach {
                            if (it.hasAction()) {
                                touchModules.add(module)
                            }
                        }
                    }
                }
            }
        }
    }

    protected fun rebuildTouchCache(rootModule: RootLayerModule?) {
        // Clearing first keeps modules from a previous tree out of the cache.
        touchModules.clear()
        collectTouchModules(rootModule)
    }

    /**
     * Builds a RemoteViews for the given bitmap
     */
    fun updateRemoteViews(bitmap: Bitmap, color: Int = 0): RemoteViews {
        val layoutToUse = contentLayout
        return RemoteViews(androidContext.packageName, layoutToUse).apply {
            // The default color 0 is fully transparent in ARGB, so the bitmap shows without a
            // backing color.
            setInt(R.id.container, "setBackgroundColor", color)
            setImageViewBitmap(R.id.content, bitmap)
        }
    }
}
