/*
 * Tells which size settings each bitmap scale mode uses. The two fit modes use one side, and the
 * two center modes use both width and height.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * How a bitmap is sized
 */
public enum BitmapScaleMode implements OptionLabel {
    FIT_WIDTH,
    FIT_HEIGHT,
    CENTER_FIT,
    CENTER_CROP;

    public boolean hasWidth() {
        return this != FIT_HEIGHT;
    }

    public boolean hasHeight() {
        return this != FIT_WIDTH;
    }
}
