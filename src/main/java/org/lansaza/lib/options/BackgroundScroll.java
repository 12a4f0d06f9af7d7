/*
 * Picks how the background image follows the home screen scroll: not at all, normally or inverted.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * How the background image follows the home screen scroll
 */
public enum BackgroundScroll implements OptionLabel {
    NONE,
    NORMAL,
    INVERTED
}
