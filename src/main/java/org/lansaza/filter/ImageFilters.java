/*
 * Holds only the Feature enum; the private constructor stops anyone from creating an instance.
 */
package org.lansaza.filter;

/**
 * The optional image filters a bitmap module may offer
 */
public final class ImageFilters {

    public enum Feature {
        /**
         * Cuts the subject out of the bitmap
         */
        REMOVE_BACKGROUND
    }

    private ImageFilters() {
    }
}
