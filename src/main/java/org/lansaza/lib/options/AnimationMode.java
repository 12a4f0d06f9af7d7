/*
 * Holds the single mode value kept with each animation.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Animation mode, stored with the animation
 */
public enum AnimationMode implements OptionLabel {
    NORMAL
}
