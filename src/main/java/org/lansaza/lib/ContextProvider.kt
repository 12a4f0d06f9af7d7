/*
 * Implements KContext on top of a BasePresetManager. The Android context and module lookups go to
 * the manager. The render state comes from the subclass through getCanvasSize, and files come
 * through getFileManager. Brokers come from BrokerManager.getInstance for the manager's context,
 * and the location is entry 0 of the location broker. It has no globals, always reports itself
 * ready, and refresh does nothing.
 */
package org.lansaza.lib

import android.content.Context
import org.joda.time.DateTime
import org.lansaza.config.Config
import org.lansaza.lib.brokers.Broker
import org.lansaza.lib.brokers.BrokerManager
import org.lansaza.lib.brokers.BrokerType
import org.lansaza.lib.brokers.LocationBroker
import org.lansaza.lib.location.LocationData
import org.lansaza.lib.presetmanager.BasePresetManager
import org.lansaza.lib.render.GlobalsContext
import org.lansaza.lib.render.RenderModule

/**
 * The KContext of a preset held by a preset manager: modules are looked up through the manager,
 * the canvas size and the files come from the subclass.
 */
abstract class ContextProvider(private val presetManager: BasePresetManager) : KContext {

    /**
     * Built on the first getConfig call from the render state's variant at that moment, then
     * reused, so a later change of variant does not reach it.
     */
    private val editorState: EditorState by lazy {
        EditorState.RenderStateBuilder(getAndroidContext(), getRenderState().variant).build()
    }

    abstract fun getCanvasSize(): KContext.RenderState

    abstract fun getFileManager(): KFileManager

    override fun getRenderState(): KContext.RenderState = getCanvasSize()

    override fun getAndroidContext(): Context = presetManager.context

    override fun getBroker(brokerType: BrokerType): Broker =
        BrokerManager.getInstance(getAndroidContext()).getService(brokerType)

    override fun getLocation(): LocationData = (getBroker(BrokerType.LOCATION) as LocationBroker).get(0)

    /**
     * Creates a new DateTime on each call, so each read gives the current instant.
     */
    override fun getDateTime(): DateTime = DateTime()

    override fun getGlobals(): GlobalsContext? = null

    override fun getConfig(): EditorState = editorState

    /**
     * Multiplies three factors together: with a UI scale of 1.5 and a scaleValue of 2, scale(10)
     * gives 30.
     */
    override fun scale(value: Double): Double =
        Config.getInstance(getAndroidContext()).getUiScale() * value * getRenderState().scaleValue

    override fun getModule(moduleId: String?): RenderModule? = presetManager.getModule(moduleId)

    override fun isReady(): Boolean = true

    override fun refresh() {}
}
