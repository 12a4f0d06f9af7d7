package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Sensor axis a gyroscope animation follows
 */
public enum AnimationAxis implements OptionLabel {
    XY,
    X,
    Y,
    Z,
    COMPASS
}
