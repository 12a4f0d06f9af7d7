/*
 * Tells which settings each way of drawing a progress needs. DOTS alone uses shapes and has no
 * height, and only SOLID lacks an item count.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * How a progress is drawn: a solid bar, a row of shapes, or a row of lines
 */
public enum ProgressMode implements OptionLabel {
    SOLID,
    DOTS,
    LINES;

    public boolean hasShapes() {
        return this == DOTS;
    }

    /**
     * @return true if the progress is split in a number of items
     */
    public boolean hasCount() {
        return this != SOLID;
    }

    public boolean hasHeight() {
        return this != DOTS;
    }

    /**
     * @return true if items can grow along the progress; a solid bar grows only when flat
     */
    public boolean hasGrowth(ProgressStyle style) {
        // Example: a SOLID bar on a CIRCLE style has no count and is not FLAT, so it gets no
        // growth.
        return hasCount() || style == ProgressStyle.FLAT;
    }
}
