/*
 * The engine reads a setting's default, and decides whether a value must be saved, only through
 * this interface.
 */
package org.lansaza.lib.render.spec.model

import com.google.gson.JsonElement
import org.lansaza.lib.render.RenderModule

/**
 * One settings key of a module as the engine reads it: its default, and whether a stored value
 * can be left out when saving.
 */
interface ModuleSpecProperty {
    val key: String

    fun getDefaultValue(module: RenderModule): Any?

    /**
     * True when the value is computed from the module, so it is always written.
     */
    fun isDynamic(): Boolean

    /**
     * Lets the caller drop a stored value that equals the default.
     */
    fun matchesDefault(module: RenderModule, value: JsonElement): Boolean
}
