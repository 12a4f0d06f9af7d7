/*
 * Picks how a path fits its box: whole, by one side, stretched or unscaled.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * How a path shape is scaled into its width and height
 */
public enum PathScaleMode implements OptionLabel {
    FIT,
    FIT_WIDTH,
    FIT_HEIGHT,
    STRETCH,
    NONE
}
