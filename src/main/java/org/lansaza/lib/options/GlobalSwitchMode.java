/*
 * Picks what toggles a switch global and tells which mode needs a timer setting and which needs a
 * formula.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * How a switch global turns on (or off): by hand, after a timer, or when a formula is true
 */
public enum GlobalSwitchMode implements OptionLabel {
    MANUAL,
    TIMER,
    FORMULA;

    public boolean hasTimer() {
        return this == TIMER;
    }

    public boolean expressionSupported() {
        return this == FORMULA;
    }
}
