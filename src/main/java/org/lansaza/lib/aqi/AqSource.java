package org.lansaza.lib.aqi;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Air quality provider
 */
public enum AqSource implements OptionLabel {
    WAQI
}
