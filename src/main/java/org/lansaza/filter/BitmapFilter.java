/*
 * Contract with one method that takes a non-null bitmap and returns a non-null one; Type has
 * DEFAULT as its only constant.
 */
package org.lansaza.filter;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

/**
 * A filter applied to the bitmaps a preset loads
 */
public interface BitmapFilter {

    enum Type {
        /**
         * Leaves the bitmap as it is
         */
        DEFAULT
    }

    @NonNull
    Bitmap apply(@NonNull Bitmap bitmap);
}
