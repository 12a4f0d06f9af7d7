/*
 * Its constant names are what an action stores under "output".
 */
package org.lansaza.lib.render.flows.actions

/**
 * What the next action of the flow gets: the result of this one, or (CLONE) the value this one
 * got, as this one worked on a copy.
 */
enum class RenderFlowActionOutput {
    REPLACE,
    CLONE
}
