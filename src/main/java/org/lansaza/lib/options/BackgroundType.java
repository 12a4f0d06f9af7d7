/*
 * Picks whether the root layer background is a solid color or an image.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Background of the root layer
 */
public enum BackgroundType implements OptionLabel {
    SOLID,
    IMAGE
}
