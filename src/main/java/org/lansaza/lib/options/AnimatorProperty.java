/*
 * Lists the view properties one step of an advanced animator can change: alpha, scale, rotation
 * and offset.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * View property an advanced animator step changes
 */
public enum AnimatorProperty implements OptionLabel {
    ALPHA,
    SCALE,
    SCALE_X,
    SCALE_Y,
    ROTATE,
    ROTATE_X,
    ROTATE_Y,
    OFFSET_X,
    OFFSET_Y
}
