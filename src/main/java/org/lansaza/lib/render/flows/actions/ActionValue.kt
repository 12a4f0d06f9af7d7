/*
 * A closed set of action results, both holding strings. Default always wraps the empty text.
 */
package org.lansaza.lib.render.flows.actions

/**
 * The values actions give: the text of a formula, or the empty text the first action of a run
 * starts from.
 */
sealed class ActionValue<T>(value: T) : ActionData<T>(value) {

    class Default : ActionValue<String>("")

    class Text(value: String) : ActionValue<String>(value)
}
