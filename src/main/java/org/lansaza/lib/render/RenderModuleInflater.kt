package org.lansaza.lib.render

import com.google.gson.JsonObject
import org.lansaza.lib.KContext
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.utils.DebugInfoProvider
import org.lansaza.lib.utils.JsonUtils

/**
 * A builder-like class to build a new [RenderModule] instance
 */
class RenderModuleInflater(private val kContext: KContext) {

    private var className: String? = null
    private var parentModule: RenderModule? = null
    private var config: JsonObject? = null
    private var presetInfo: PresetInfo? = null

    /**
     * Instantiates the [RenderModule] based on the provided configuration
     */
    private fun createModule(): RenderModule {

        // An explicit class name set through withClassName takes precedence over the config's
        // "internal_type".
        val type = className ?: JsonUtils.getString(config, "internal_type")

        // A missing or empty type throws here; buildModule turns this into a null result.
        if (type.isNullOrEmpty()) {
            throw IllegalArgumentException("Empty type, config: " + config)
        }

        // Only RootLayerModule receives presetInfo; the other types ignore it.
        return when (type) {
            "RootLayerModule" ->
                RootLayerModule(kContext, parentModule, config, presetInfo)
            "ShapeModule" ->
                ShapeModule(kContext, parentModule, config)
            "CurvedTextModule" ->
                CurvedTextModule(kContext, parentModule, config)
            "OverlapLayerModule" ->
                OverlapLayerModule(kContext, parentModule, config)
            "StackLayerModule" ->
                StackLayerModule(kContext, parentModule, config)
            "TextModule" ->
                TextModule(kContext, parentModule, config)
            "BitmapModule" ->
                BitmapModule(kContext, parentModule, config)
            "MovieModule" ->
                MovieModule(kContext, parentModule, config)
            "SeriesModule" ->
                SeriesModule(kContext, parentModule, config)
            "FontIconModule" ->
                FontIconModule(kContext, parentModule, config)
            "ProgressModule" ->
                ProgressModule(kContext, parentModule, config)
            "KomponentModule" ->
                KomponentModule(kContext, parentModule, config)
            else -> throw RuntimeException("Unknown module type: " + type + ", config: " + config)
        }
    }

    /**
     * Builds the [RenderModule] based on the provided configuration
     *
     * In case of any error during module instantiation, it tries to report it via
     * [DebugInfoProvider] and returns `null`
     */
    fun buildModule(): RenderModule? {
        // Any Exception, whether an unknown type or a constructor failure, is logged and reported
        // and gives null; the caller must handle null.
        return try {
            createModule()
        } catch (e: Exception) {
            KLog.warn(logTag(), "Instantiating render module", e)
            DebugInfoProvider.reportError(kContext.androidContext, e)
            null
        }
    }

    /**
     * Sets a custom type name to be used to instantiate the module class
     */
    fun withClassName(className: String): RenderModuleInflater {
        // Builder state is kept between builds, so calling buildModule again creates a new module
        // from the same settings.
        this.className = className
        return this
    }

    /**
     * Sets the [JsonObject] configuration to be parsed
     */
    fun withConfig(config: JsonObject): RenderModuleInflater {
        this.config = config
        return this
    }

    /**
     * Sets the [PresetInfo] to be passed to the [RootLayerModule] instantiation
     */
    fun withPresetInfo(info: PresetInfo): RenderModuleInflater {
        this.presetInfo = info
        return this
    }

    /**
     * Optional: Sets the parent RenderModule if any
     */
    fun withParent(parent: RenderModule?): RenderModuleInflater {
        this.parentModule = parent
        return this
    }
}
