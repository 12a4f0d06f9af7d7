package org.lansaza.lib.visualizer

/**
 * What a visualizer publishes: captured audio data or a plain tick.
 */
interface VisualizerSample
