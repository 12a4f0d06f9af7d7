/*
 * Picks the editor preview's aspect: default, portrait, landscape or square.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Aspect of the editor preview
 */
public enum PreviewRatio implements OptionLabel {
    DEFAULT,
    PORTRAIT,
    LANDSCAPE,
    SQUARE
}
