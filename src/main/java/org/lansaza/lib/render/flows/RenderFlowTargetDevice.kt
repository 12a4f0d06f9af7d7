/*
 * The constant names are what toJson writes under "target_device" and what valueOf reads back.
 */
package org.lansaza.lib.render.flows

/**
 * The device a flow runs on; a flow with none runs on both.
 */
enum class RenderFlowTargetDevice {
    PHONE,
    WATCH
}
