/*
 * Picks whether a shape is filled, stroked or both.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Paint style of a shape
 */
public enum PaintStyle implements OptionLabel {
    FILL,
    STROKE,
    FILL_AND_STROKE
}
