/*
 * A generic wrapper of one value; a null value prints as "null".
 */
package org.lansaza.lib.render.flows.actions

/**
 * The value an action hands to the next one.
 */
open class ActionData<T>(val value: T) {
    override fun toString(): String = value.toString()
}
