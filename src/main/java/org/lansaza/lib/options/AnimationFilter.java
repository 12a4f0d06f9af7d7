/*
 * Lists the color filters a COLOR animation can apply; DESATURATE is the only one.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Color filter of COLOR animations
 */
public enum AnimationFilter implements OptionLabel {
    DESATURATE
}
