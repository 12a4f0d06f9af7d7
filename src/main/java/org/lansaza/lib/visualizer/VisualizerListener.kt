package org.lansaza.lib.visualizer

/**
 * Defines a listener to receive visualizer events
 */
interface VisualizerListener {
    /**
     * Called whenever there's data from the visualizer
     *
     * @param viz The Visualizer2 captured data
     */
    fun onData(viz: Visualizer2)
}
