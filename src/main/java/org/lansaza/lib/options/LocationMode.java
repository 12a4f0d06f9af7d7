/*
 * Picks the location update mode, trading accuracy against power use.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Location updates: LOW_POWER uses the network provider, NO_POWER only passive updates
 */
public enum LocationMode implements OptionLabel {
    LOW_POWER,
    HIGH_ACCURACY,
    NO_POWER
}
