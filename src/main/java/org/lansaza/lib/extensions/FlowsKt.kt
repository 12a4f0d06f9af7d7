package org.lansaza.lib.extensions

import org.lansaza.lib.render.FlowsContext

/**
 * The key a flow's runner is kept under (the flow's name), for the flow's id (a touch action) or
 * for that key itself (a trigger that fired); null for an unknown flow.
 */
fun FlowsContext.flowKey(id: String): String? =
    (getFlow(id) ?: flows.firstOrNull { it.name == id })?.name
