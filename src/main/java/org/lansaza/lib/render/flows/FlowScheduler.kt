/*
 * Logs flow events under one tag: status changes at debug level, task messages at the level the
 * caller gives.
 */
package org.lansaza.lib.render.flows

import org.lansaza.lib.KLog
import org.lansaza.lib.render.flows.actions.RenderFlowAction

/**
 * Watches the runners of a preset: the status of each flow and the messages of its tasks go to
 * the log under the tag of the preset's layer.
 */
class FlowScheduler private constructor(private val tag: String) {

    fun notifyChanged(flowId: String, action: RenderFlowAction, status: RenderFlowStatus) {
        KLog.d(tag, "Flow %s, action %s: %s", flowId, action.id, status)
    }

    fun logMessage(flowId: String, task: FlowAction, level: Int, message: String) {
        KLog.println(level, tag, "Flow $flowId, task ${task.id}: $message", null)
    }

    companion object {
        /**
         * JvmStatic lets Java call forTag on the class; with the private constructor it is the
         * only way to make one.
         */
        @JvmStatic
        fun forTag(tag: String): FlowScheduler = FlowScheduler(tag)
    }
}
