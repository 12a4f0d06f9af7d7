package org.lansaza.lib.options;

import org.lansaza.lib.annotation.Hidden;
import org.lansaza.lib.utils.OptionLabel;

/**
 * Type of a global variable. The global editor lists the types by ordinal, so FOLDER, made only by
 * the globals list, stays hidden and last.
 */
public enum GlobalType implements OptionLabel {
    TEXT,
    NUMBER,
    COLOR,
    SWITCH,
    LIST,
    FONT,
    BITMAP,
    SECRET,
    ANCHORMODE,
    @Hidden FOLDER;

    /**
     * @return true if the value may be a formula
     */
    public boolean expressionSupported() {
        return this == TEXT || this == NUMBER || this == COLOR;
    }
}
