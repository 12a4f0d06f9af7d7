/*
 * Holds one flow's id, title, optional target device, triggers and actions, and converts it to and
 * from JSON text. Equality and hashing both compare that JSON text. Builder either starts a fresh
 * flow or copies an existing one, and build makes the immutable flow. fromJson is the other way in
 * and gives null rather than throwing on bad input.
 */
package org.lansaza.lib.render.flows

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.UUID
import org.lansaza.lib.render.flows.actions.RenderFlowAction
import org.lansaza.lib.render.flows.triggers.RenderFlowTrigger
import org.lansaza.lib.utils.JsonUtils

/**
 * A flow of a preset (see FlowsContext): when one of its triggers fires, its actions run in
 * order. Stored as {"id", "title", "target_device", "triggers": [...], "actions": [...]}.
 */
class RenderFlow private constructor(
    val id: String,
    val title: String,
    val targetDevice: RenderFlowTargetDevice?,
    val triggers: List<RenderFlowTrigger>,
    val actions: List<RenderFlowAction>
) {

    /**
     * Alias of title, with no storage of its own.
     */
    val name: String
        get() = title

    /**
     * The triggers, then the actions
     */
    val tasks: List<FlowAction>
        get() = triggers + actions

    fun toJson(): String = JsonUtils.toJson(JsonObject().apply {
        addProperty("id", id)
        addProperty("title", title)
        // The key is left out when no device is set, and fromJson reads a missing key back as
        // null.
        targetDevice?.let { addProperty("target_device", it.name) }
        add("triggers", JsonArray().apply { triggers.forEach { add(it.toJson()) } })
        add("actions", JsonArray().apply { actions.forEach { add(it.toJson()) } })
    })

    /**
     * Two flows are equal when their JSON text matches, so the order of triggers and actions
     * counts too; each call serializes both flows.
     */
    override fun equals(other: Any?): Boolean = other is RenderFlow && other.toJson() == toJson()

    /**
     * Built from the same text as equals, so equal flows always hash alike.
     */
    override fun hashCode(): Int = toJson().hashCode()

    /**
     * A new flow has a new id and no tasks; one built from a flow keeps its id and tasks.
     */
    class Builder(private var title: String) {
        // Each builder draws a random UUID, which the copy constructor then overwrites.
        private var id = UUID.randomUUID().toString()
        private var targetDevice: RenderFlowTargetDevice? = null
        private var triggers = emptyList<RenderFlowTrigger>()
        private var actions = emptyList<RenderFlowAction>()

        // Copies the source's references, so the built flow reuses the same trigger and action
        // lists.
        constructor(flow: RenderFlow) : this(flow.title) {
            id = flow.id
            targetDevice = flow.targetDevice
            triggers = flow.triggers
            actions = flow.actions
        }

        // Swaps in a new random id, so the built flow no longer equals the flow it was copied
        // from.
        fun withId(): Builder = apply { id = UUID.randomUUID().toString() }

        fun withTitle(title: String): Builder = apply { this.title = title }

        fun build(): RenderFlow = RenderFlow(id, title, targetDevice, triggers, actions)
    }

    companion object {
        /**
         * @return null when the text is no flow
         */
        @JvmStatic
        fun fromJson(json: String?): RenderFlow? = try {
            // A missing title or list falls back to an empty title or an empty list. A missing id,
            // or a target_device that names no constant, throws and ends in the catch below.
            JsonUtils.fromJson(json, JsonObject::class.java)?.let { obj ->
                RenderFlow(
                    obj.get("id").asString,
                    obj.get("title")?.asString ?: "",
                    obj.get("target_device")?.let { RenderFlowTargetDevice.valueOf(it.asString) },
                    obj.getAsJsonArray("triggers")?.map { RenderFlowTrigger.fromJson(it.asJsonObject) } ?: emptyList(),
                    obj.getAsJsonArray("actions")?.map { RenderFlowAction.fromJson(it.asJsonObject) } ?: emptyList()
                )
            }
        } catch (e: RuntimeException) {
            null
        }
    }
}
