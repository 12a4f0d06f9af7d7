/*
 * Picks whether a bitmap module shows a bitmap, a vector or a movie.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Content of a bitmap module
 */
public enum BitmapMode implements OptionLabel {
    BITMAP,
    VECTOR,
    MOVIE
}
