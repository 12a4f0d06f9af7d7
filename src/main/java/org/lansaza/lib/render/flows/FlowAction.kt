/*
 * Holds a task's id and formula; attach hands the formula to a runner, and toJson writes both.
 */
package org.lansaza.lib.render.flows

import com.google.gson.JsonObject

/**
 * A task of a flow, a trigger or an action, and the formula it computes.
 */
abstract class FlowAction(val id: String, val formula: String) {

    /**
     * Gives the formula to the runner of this task
     */
    fun attach(runner: TaskRunner) {
        runner.parse(formula)
    }

    /**
     * Open so subclasses can add their own fields to the JSON.
     */
    open fun toJson(): JsonObject = JsonObject().apply {
        addProperty("id", id)
        addProperty("formula", formula)
    }
}
