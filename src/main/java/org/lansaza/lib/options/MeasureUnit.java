/*
 * Picks metric or imperial units, or the locale's choice.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Measuring system setting; AUTO follows the locale
 */
public enum MeasureUnit implements OptionLabel {
    AUTO,
    METRIC,
    IMPERIAL
}
