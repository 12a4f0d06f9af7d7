/*
 * Builds a standalone render context for a preset outside a live setup. It has a fixed mock
 * location, no globals, the current time, always reports ready, and refresh does nothing.
 * RenderContextBuilder collects the base context, the render state and the preset JSON. The
 * constructor resolves these into the Android context, the render state, and an EditorState
 * derived from the build environment, then parses the preset into a root layer. The root layer is
 * set last because Preset receives this partly built object, so the other fields are already
 * assigned if it reads them.
 */
package org.lansaza.lib

import android.content.Context
import android.graphics.Point
import gf.R
import org.joda.time.DateTime
import org.lansaza.config.BuildEnv
import org.lansaza.config.Config
import org.lansaza.config.EnvConfig
import org.lansaza.lib.brokers.Broker
import org.lansaza.lib.brokers.BrokerManager
import org.lansaza.lib.brokers.BrokerType
import org.lansaza.lib.brokers.CalendarBroker2
import org.lansaza.lib.location.LocationData
import org.lansaza.lib.location.MockLocationData
import org.lansaza.lib.render.GlobalsContext
import org.lansaza.lib.render.Preset
import org.lansaza.lib.render.RenderModule
import org.lansaza.lib.render.RootLayerModule
import org.lansaza.lib.utils.ScreenUtils

class RenderContextImpl private constructor(builder: RenderContextBuilder) : KContext {
    private val context: Context
    private val renderInfo: KContext.RenderState
    private val mockLocation: MockLocationData
    private val state: EditorState
    /**
     * Null when the builder's preset JSON is null.
     */
    private val rootLayer: RootLayerModule?
    override fun getBroker(brokerType: BrokerType): Broker {
        val brokerManager: BrokerManager = BrokerManager.getInstance(getAndroidContext())
        return when (brokerType) {
            BrokerType.CALENDAR -> CalendarBroker2(brokerManager, null)
            else -> BrokerManager.getInstance(getAndroidContext()).getService(brokerType)
        }
    }

    override fun getLocation(): LocationData = mockLocation

    override fun getGlobals(): GlobalsContext? = null

    /**
     * Example: kpi 10 with base scale 2 and render scale 1.5 gives 30.
     */
    override fun scale(kpi: Double): Double {
        val baseScale: Double = Config.getInstance(getAndroidContext()).getBaseScale()
        return kpi * baseScale * renderInfo.getScaleValue()
    }

    /**
     * A null id returns the root layer itself. Any other id is searched within it, and with no
     * root layer every lookup yields null.
     */
    override fun getModule(id: String?): RenderModule? {
        return if (id == null) rootLayer else rootLayer?.findModule(id)
    }

    override fun refresh() {}
    override fun getRenderState(): KContext.RenderState = renderInfo

    override fun getDateTime(): DateTime = DateTime()

    override fun isReady(): Boolean {
        return true
    }

    override fun getConfig(): EditorState {
        return state
    }

    override fun getAndroidContext(): Context {
        return context
    }

    class RenderContextBuilder
    /**
     * @param context base context
     */(private val context: Context) {
        // Set to true in init, so the context is wrapped unless withConfigurationContext(false) is
        // called.
        private var createConfigurationContext: Boolean
        private var presetJson: String? = null
        private var renderInfo: KContext.RenderState? = null
        fun build(): RenderContextImpl {
            return RenderContextImpl(this)
        }

        fun getAppContext(): Context {
            return if (createConfigurationContext) {
                KContext.wrapContext(context)
            } else context
        }

        // Without an explicit render state, each call makes a fresh one sized to the screen. It is
        // not stored, so repeated calls return different objects.
        fun getRenderInfo(): KContext.RenderState {
            var renderInfo = this.renderInfo
            if (renderInfo == null) {
                renderInfo = KContext.RenderState()
                val point: Point = ScreenUtils.loadScreenSize(context, true)
                renderInfo.setSize(point.x, point.y)
            }
            return renderInfo
        }

        fun getPresetJson(): String? {
            return presetJson
        }

        fun withConfigurationContext(createConfigurationContext: Boolean): RenderContextBuilder {
            this.createConfigurationContext = createConfigurationContext
            return this
        }

        fun withPresetJson(presetJson: String?): RenderContextBuilder {
            setPresetJson(presetJson)
            return this
        }

        fun setPresetJson(presetJson: String?) {
            this.presetJson = presetJson
        }

        fun withRenderInfo(renderInfo: KContext.RenderState): RenderContextBuilder {
            this.renderInfo = renderInfo
            return this
        }

        init {
            createConfigurationContext = true
            // This init block runs after the null initializer above, so the resource string
            // becomes the default. Calling withPresetJson(null) afterwards leaves the context
            // without a root layer.
            presetJson = context.getString(R.string.preset_empty)
        }
    }

    init {
        context = builder.getAppContext()
        renderInfo = builder.getRenderInfo()
        mockLocation = MockLocationData()
        state = EditorState.RenderStateBuilder(
            context,
            EnvConfig(BuildEnv.getInstance().environment, 1)
        )
            .build()
        rootLayer = if (builder.getPresetJson() != null) {
            Preset(this, builder.getPresetJson()!!).rootLayer
        } else {
            null
        }
    }
}
