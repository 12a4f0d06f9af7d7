package org.lansaza.lib.render.flows

/**
 * A flow of a preset (see FlowsContext)
 */
class RenderFlow
