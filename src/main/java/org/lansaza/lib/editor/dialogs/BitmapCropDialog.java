/*
 * Overrides only the operation list and apply of BitmapEditDialog, which still reads, writes and
 * redraws; the crop keeps the full width or the full height, whichever fits.
 */
package org.lansaza.lib.editor.dialogs;

import android.graphics.Bitmap;

/**
 * Crops the module's bitmap file in place to a centred area of the picked aspect ratio.
 */
public class BitmapCropDialog extends BitmapEditDialog {

    private static final float[] RATIOS = {1f, 4f / 3f, 3f / 4f, 16f / 9f, 9f / 16f};

    @Override
    protected String[] getOperations() {
        return new String[]{"1:1", "4:3", "3:4", "16:9", "9:16"};
    }

    @Override
    protected Bitmap apply(Bitmap src, int operation) {
        float ratio = RATIOS[operation];
        int width = src.getWidth();
        // RATIOS shares indexes with the labels. Example, 1000x800 at 9:16: height 1778 exceeds
        // 800, so height becomes 800, width 450, offset (275, 0).
        int height = Math.round(width / ratio);
        if (height > src.getHeight()) {
            height = src.getHeight();
            width = Math.round(height * ratio);
        }
        return Bitmap.createBitmap(src, (src.getWidth() - width) / 2, (src.getHeight() - height) / 2, width, height);
    }
}
