package org.lansaza.lib.visualizer

/**
 * A sample that carries no audio data, published on each poll.
 */
class VisualizerTick : VisualizerSample
