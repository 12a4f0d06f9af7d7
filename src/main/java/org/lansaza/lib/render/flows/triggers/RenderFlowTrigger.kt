/*
 * Builds a trigger from JSON, with an empty formula when none is stored. Condition turns the
 * runner's evaluated text into a Boolean.
 */
package org.lansaza.lib.render.flows.triggers

import com.google.gson.JsonObject
import org.lansaza.lib.render.flows.FlowAction
import org.lansaza.lib.render.flows.TaskRunner

/**
 * A trigger: starts its flow when its formula gives true (1 or "true").
 */
class RenderFlowTrigger(id: String, formula: String) : FlowAction(id, formula) {

    fun interface Condition {
        fun evaluate(runner: TaskRunner): Result<Boolean>
    }

    /**
     * The text is trimmed and "true" is matched in any case: " TRUE " gives true, while "2" and
     * "yes" give false. A failed evaluation stays a failure.
     */
    val condition = Condition { runner ->
        runner.evaluate().map { it.trim() == "1" || it.trim().equals("true", ignoreCase = true) }
    }

    companion object {
        @JvmStatic
        fun fromJson(json: JsonObject): RenderFlowTrigger =
            RenderFlowTrigger(json.get("id").asString, json.get("formula")?.asString ?: "")
    }
}
