/*
 * Sizes and paints a bitmap from a BitmapRequest, asking for the bitmap again on every measure and
 * draw. The scale mode decides which of bitmapWidth and bitmapHeight is kept and which follows
 * from the bitmap's height-to-width ratio; the CENTER modes keep both and place the bitmap inside
 * that box. Setters that change the size call invalidateObject, while setters that change only the
 * look call invalidate. The opacity stays on the reused paint, and the color filter is rebuilt
 * from the current settings at each draw.
 */
package org.lansaza.lib.render.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.annotation.Nullable;

import org.lansaza.lib.KContext;
import org.lansaza.lib.content.request.BitmapRequest;
import org.lansaza.lib.options.BitmapColorFilter;
import org.lansaza.lib.options.BitmapScaleMode;

/**
 * Draws an image: as wide or as high as asked with its own proportions, or fitted or cropped
 * into a box, with an opacity, a color filter and a dim.
 */
public class BitmapView extends RenderView {

    /**
     * Reused for every draw; it keeps the opacity from setBitmapAlpha between draws, while its
     * color filter is replaced each time.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private BitmapRequest request;
    private BitmapScaleMode scaleMode = BitmapScaleMode.FIT_WIDTH;
    /**
     * Either the box size or the one fixed side, depending on the scale mode.
     */
    private float bitmapWidth = 25;
    private float bitmapHeight = 25;
    private BitmapColorFilter colorFilter = BitmapColorFilter.NONE;
    private float colorFilterAmount = 0;
    private int colorFilterColor = Color.WHITE;
    private float dim = 0;

    public BitmapView(KContext kContext, boolean onRoot) {
        super(kContext, onRoot);
    }

    public void setBitmapRequest(@Nullable BitmapRequest request) {
        this.request = request;
        invalidateObject();
    }

    public void setScaleMode(BitmapScaleMode mode) {
        this.scaleMode = mode;
        invalidateObject();
    }

    public void setBitmapWidth(float width) {
        this.bitmapWidth = width;
        invalidateObject();
    }

    public void setBitmapHeight(float height) {
        this.bitmapHeight = height;
        invalidateObject();
    }

    /**
     * @param alpha opacity in percent
     */
    public void setBitmapAlpha(float alpha) {
        // Clamps to 0..100 and maps onto 0..255, so 50 gives round(127.5) = 128 and 150 gives 255.
        paint.setAlpha(Math.round(255 * Math.max(0, Math.min(100, alpha)) / 100f));
        invalidate();
    }

    public void setColorFilter(BitmapColorFilter filter) {
        this.colorFilter = filter;
        invalidate();
    }

    public void setColorFilterAmount(float amount) {
        this.colorFilterAmount = amount;
        invalidate();
    }

    public void setColorFilterColor(int color) {
        this.colorFilterColor = color;
        invalidate();
    }

    public void setDim(float dim) {
        this.dim = dim;
        invalidate();
    }

    @Nullable
    private Bitmap getBitmap() {
        Bitmap bitmap = request != null ? request.getOutput(getContext()) : null;
        // A missing, recycled or zero-width bitmap counts as none, which also keeps getRatio from
        // dividing by zero.
        return bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 ? bitmap : null;
    }

    private float getRatio() {
        Bitmap bitmap = getBitmap();
        // Height over width, so a 200 by 100 bitmap gives 0.5; with no bitmap the ratio is 1, and
        // the kept side is used for both.
        return bitmap != null ? bitmap.getHeight() / (float) bitmap.getWidth() : 1f;
    }

    @Override
    public float getObjectWidth() {
        // FIT_HEIGHT derives the width, so a height of 50 at ratio 0.5 gives 100; every other mode
        // uses bitmapWidth as set.
        return scaleMode == BitmapScaleMode.FIT_HEIGHT ? bitmapHeight / getRatio() : bitmapWidth;
    }

    @Override
    public float getObjectHeight() {
        // FIT_WIDTH derives the height, so a width of 25 at ratio 0.5 gives 12.5.
        return scaleMode == BitmapScaleMode.FIT_WIDTH ? bitmapWidth * getRatio() : bitmapHeight;
    }

    @Override
    protected void onDrawObject(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        // Nothing is drawn until the request has a usable bitmap.
        if (bitmap == null) {
            return;
        }
        float w = getObjectWidth();
        float h = getObjectHeight();
        RectF target = new RectF(0, 0, w, h);
        // Fit takes the smaller scale so the whole bitmap shows, and crop takes the larger so the
        // box is covered. For a 100 by 100 box and a 200 by 100 bitmap, fit scales by 0.5 to 100
        // by 50 at y 25..75, and crop scales by 1 to 200 by 100 at x -50..150.
        if (scaleMode == BitmapScaleMode.CENTER_FIT || scaleMode == BitmapScaleMode.CENTER_CROP) {
            float sx = w / bitmap.getWidth();
            float sy = h / bitmap.getHeight();
            float scale = scaleMode == BitmapScaleMode.CENTER_FIT ? Math.min(sx, sy) : Math.max(sx, sy);
            float dw = bitmap.getWidth() * scale;
            float dh = bitmap.getHeight() * scale;
            target.set((w - dw) / 2f, (h - dh) / 2f, (w + dw) / 2f, (h + dh) / 2f);
            // Cuts off whatever crop pushes outside the box.
            canvas.clipRect(0, 0, w, h);
        }
        paint.setColorFilter(ColorFilters.create(colorFilter, colorFilterAmount, colorFilterColor, dim));
        // A null source rectangle takes the whole bitmap and stretches it into target.
        canvas.drawBitmap(bitmap, null, target, paint);
    }
}
