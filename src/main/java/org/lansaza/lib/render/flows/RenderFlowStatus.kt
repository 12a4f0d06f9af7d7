/*
 * A plain enum of a runner's states, declared in the order a run moves through them.
 */
package org.lansaza.lib.render.flows

/**
 * Where the runner of a flow stands: waiting for a trigger, triggered and waiting to run, running.
 */
enum class RenderFlowStatus {
    IDLE,
    READY,
    RUNNING
}
