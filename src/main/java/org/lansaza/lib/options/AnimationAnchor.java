package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Point an animation scales, rotates or flips around
 */
public enum AnimationAnchor implements OptionLabel {
    MODULE_CENTER,
    MODULE_LEFT,
    MODULE_RIGHT,
    MODULE_TOP,
    MODULE_BOTTOM,
    SCREEN_CENTER
}
