/*
 * Names the four location slots a layer can read its location data from.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Location a layer reads its location data from (one of the four location slots)
 */
public enum Location implements OptionLabel {
    LOC1,
    LOC2,
    LOC3,
    LOC4
}
