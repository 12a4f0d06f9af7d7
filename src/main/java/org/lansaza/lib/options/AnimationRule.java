package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Part of the home screen scroll an animation runs on
 */
public enum AnimationRule implements OptionLabel {
    CENTER,
    LEFT,
    RIGHT
}
