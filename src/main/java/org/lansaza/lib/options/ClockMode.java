/*
 * Selects the 12 or 24 hour clock format, or the system's format.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Clock format setting; AUTO follows the system
 */
public enum ClockMode implements OptionLabel {
    AUTO,
    H12,
    H24
}
