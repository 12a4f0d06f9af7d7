/*
 * Four sampling speeds for the visualizer, slowest first.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Visualizer sampling rate
 */
public enum VisualizerRate implements OptionLabel {
    VERY_SLOW,
    SLOW,
    MEDIUM,
    FAST
}
