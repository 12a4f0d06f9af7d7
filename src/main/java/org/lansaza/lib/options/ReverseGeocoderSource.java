/*
 * Lists the reverse geocoding services an address lookup can use.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Reverse geocoder used for addresses; AUTO tries them in order
 */
public enum ReverseGeocoderSource implements OptionLabel {
    AUTO,
    GOOGLE,
    OSM,
    IPAPI
}
