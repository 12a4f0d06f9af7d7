/*
 * Config holds the per-action settings. The executor puts the incoming value under "#last",
 * evaluates the formula, optionally writes the text to a global, and wraps it as Text. toJson and
 * fromJson round-trip the config and use the same defaults.
 */
package org.lansaza.lib.render.flows.actions

import com.google.gson.JsonObject
import org.lansaza.lib.render.flows.FlowAction
import org.lansaza.lib.render.flows.TaskRunner

/**
 * An action: computes its formula, where "#last" stands for the value of the action before, and
 * stores the result in the global the settings name, if any.
 */
class RenderFlowAction(id: String, formula: String, val config: Config) : FlowAction(id, formula) {

    /**
     * The defaults here match what fromJson uses for missing keys.
     */
    class Config(
        val stopOnError: Boolean = true,
        val output: RenderFlowActionOutput = RenderFlowActionOutput.REPLACE,
        val global: String? = null
    )

    fun interface Executor {
        fun execute(runner: TaskRunner, input: ActionData<*>): Result<ActionData<*>>
    }

    /**
     * A failed evaluation passes through map unchanged, so no global is written and the failure
     * becomes the executor's result.
     */
    val executor = Executor { runner, input ->
        runner.putResult("#last", input)
        runner.evaluate().map { text ->
            config.global?.let { runner.writeGlobal(it, text) }
            ActionValue.Text(text)
        }
    }

    /**
     * Adds the config keys to the object the base class builds.
     */
    override fun toJson(): JsonObject = super.toJson().apply {
        addProperty("stop_on_error", config.stopOnError)
        addProperty("output", config.output.name)
        // Left out when no global is set, which fromJson reads back as null.
        config.global?.let { addProperty("global", it) }
    }

    companion object {
        @JvmStatic
        fun fromJson(json: JsonObject): RenderFlowAction = RenderFlowAction(
            json.get("id").asString,
            json.get("formula")?.asString ?: "",
            Config(
                json.get("stop_on_error")?.asBoolean ?: true,
                json.get("output")?.let { RenderFlowActionOutput.valueOf(it.asString) } ?: RenderFlowActionOutput.REPLACE,
                json.get("global")?.asString
            )
        )
    }
}
