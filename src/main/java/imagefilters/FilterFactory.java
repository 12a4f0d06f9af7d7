/*
 * Maps DEFAULT and every other filter type to an identity filter that returns the given bitmap
 * unchanged.
 */
package imagefilters;

import org.lansaza.filter.BitmapFilter;

/**
 * Gives the filter of each filter type
 */
public final class FilterFactory {

    private FilterFactory() {
    }

    public static BitmapFilter create(BitmapFilter.Type type) {
        switch (type) {
            case DEFAULT:
            default:
                return bitmap -> bitmap;
        }
    }
}
