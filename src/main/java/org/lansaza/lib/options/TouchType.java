/*
 * Six gestures, from taps and presses to touch down, touch up and the end of a scroll.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Touch gesture that fires a touch action
 */
public enum TouchType implements OptionLabel {
    SINGLE_TAP,
    DOUBLE_TAP,
    LONG_PRESS,
    TOUCH_DOWN,
    TOUCH_UP,
    SCROLL_END
}
