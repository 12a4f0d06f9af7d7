/*
 * Builds one ColorMatrixColorFilter from a filter choice and a dim, for the bitmap, movie and
 * layer views. The chosen filter fills the matrix first, and the dim is multiplied in after it, so
 * the dim darkens the already filtered colors.
 */
package org.lansaza.lib.render.view;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import androidx.annotation.Nullable;

import org.lansaza.lib.options.BitmapColorFilter;

/**
 * Color filters of bitmaps, movies and layers: a {@link BitmapColorFilter} with its amount and
 * color, and a dim, both in percent.
 */
public final class ColorFilters {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private ColorFilters() {
    }

    /**
     * @return the filter, or null when nothing changes the colors
     */
    @Nullable
    public static ColorFilter create(BitmapColorFilter filter, float amount, int color, float dim) {
        // A null result lets callers set the paint back to no filter at all.
        if ((filter == null || filter == BitmapColorFilter.NONE) && dim <= 0) {
            return null;
        }
        // An amount over 100 acts as 100 and one below 0 acts as 0, so 150 gives a = 1.
        float a = Math.max(0f, Math.min(100f, amount)) / 100f;
        ColorMatrix matrix = new ColorMatrix();
        if (filter == BitmapColorFilter.DESATURATE) {
            // At amount 100 the saturation is 0, which gives a fully gray image.
            matrix.setSaturation(1f - a);
        } else if (filter == BitmapColorFilter.SATURATE) {
            // Saturation goes from 1 to 2 as the amount goes from 0 to 100.
            matrix.setSaturation(1f + a);
        } else if (filter == BitmapColorFilter.INVERT) {
            // Each color channel becomes 255 minus itself and alpha is kept; the amount is not
            // used.
            matrix.set(new float[]{-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0});
        } else if (filter == BitmapColorFilter.SEPIA) {
            // Like invert, sepia ignores the amount.
            matrix.set(new float[]{0.393f, 0.769f, 0.189f, 0, 0, 0.349f, 0.686f, 0.168f, 0, 0,
                    0.272f, 0.534f, 0.131f, 0, 0, 0, 0, 0, 1, 0});
        } else if (filter == BitmapColorFilter.ALPHA) {
            // Only alpha is scaled, so amount 100 makes the image fully transparent.
            matrix.setScale(1f, 1f, 1f, 1f - a);
        } else if (filter == BitmapColorFilter.CONTRAST) {
            float scale = 1f + a;
            // Pushes colors away from 128, which stays fixed. At amount 50 the scale is 1.5 and
            // the shift is -64, so 200 becomes 236 and 100 becomes 86.
            float shift = 128f * (1f - scale);
            matrix.set(new float[]{scale, 0, 0, 0, shift, 0, scale, 0, 0, shift, 0, 0, scale, 0, shift, 0, 0, 0, 1, 0});
        } else if (filter == BitmapColorFilter.TINT) {
            // Each channel moves towards the tint color by the amount
            float k = 1f - a;
            // At amount 25, a red channel of 100 with a tint red of 255 gives 100 times 0.75 plus
            // 63.75 = 138.75.
            matrix.set(new float[]{k, 0, 0, 0, Color.red(color) * a, 0, k, 0, 0, Color.green(color) * a,
                    0, 0, k, 0, Color.blue(color) * a, 0, 0, 0, 1, 0});
        }
        if (dim > 0) {
            // Dim 30 keeps 0.7 of each color channel; dim 100 or more gives black, and alpha is
            // never touched.
            float d = 1f - Math.min(100f, dim) / 100f;
            ColorMatrix dimMatrix = new ColorMatrix();
            dimMatrix.setScale(d, d, d, 1f);
            // postConcat applies the dim after the filter. A NONE filter arrives here as the
            // identity matrix, so only the dim acts.
            matrix.postConcat(dimMatrix);
        }
        return new ColorMatrixColorFilter(matrix);
    }
}
