/*
 * Wraps CustomView's drawing in one of three paths chosen at each draw: tiled over the whole view
 * on the root, drawn into an offscreen layer composited with the opacity and color filter, or
 * drawn straight onto the canvas. The same layerPaint carries the alpha, the filter and, for
 * tiles, the shader. Tiling also changes how the view measures, so the tile mode setter requests a
 * new layout as well as a redraw.
 */
package org.lansaza.lib.render.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.View;

import org.lansaza.lib.KContext;
import org.lansaza.lib.options.BitmapColorFilter;
import org.lansaza.lib.options.LayerTileMode;

/**
 * A layer drawn as one image: with an opacity and a color filter, on a canvas of its own when
 * its children use blend modes, and, on the root, tiled over the whole screen.
 */
public class OverlapLayerView extends CustomView {

    /**
     * Tiling applies only when the layer sits on the root.
     */
    private final boolean onRoot;
    private final Paint layerPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private LayerTileMode tileMode = LayerTileMode.NORMAL;
    private float opacity = 100;
    private BitmapColorFilter colorFilter = BitmapColorFilter.NONE;
    private float colorFilterAmount = 0;
    private int colorFilterColor = Color.WHITE;
    private boolean ownDrawingCanvas = false;

    public OverlapLayerView(KContext kContext, boolean onRoot) {
        super(kContext);
        this.onRoot = onRoot;
    }

    public void setTileMode(LayerTileMode mode) {
        this.tileMode = mode;
        // Tiling changes the measured size, so a layout pass is needed, not just a redraw.
        requestLayout();
        invalidate();
    }

    /**
     * @param opacity in percent
     */
    public void setFilterOpacity(float opacity) {
        this.opacity = opacity;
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

    /**
     * Blend modes of the children then mix with this layer only, not with what is below it
     */
    public void setOwnDrawingCanvas(boolean ownCanvas) {
        this.ownDrawingCanvas = ownCanvas;
        invalidate();
    }

    private boolean isTiled() {
        return onRoot && tileMode != LayerTileMode.NORMAL;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (isTiled()) {
            // A tiled root layer takes the full size of the spec so the tiles can cover it.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Opacity 40 becomes round(102.0) = 102 out of 255.
        layerPaint.setAlpha(Math.round(255 * Math.max(0, Math.min(100, opacity)) / 100f));
        // The dim is 0 here, so a NONE filter leaves the paint with no filter.
        layerPaint.setColorFilter(ColorFilters.create(colorFilter, colorFilterAmount, colorFilterColor, 0));
        // Clears a shader left by an earlier tiled draw so the layer path does not paint with it.
        layerPaint.setShader(null);
        if (isTiled()) {
            drawTiles(canvas);
        } else if (ownDrawingCanvas || opacity < 100 || colorFilter != BitmapColorFilter.NONE) {
            int count = canvas.saveLayer(null, layerPaint);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(count);
        } else {
            // With nothing to apply, the children draw straight onto the canvas with no offscreen
            // layer.
            super.dispatchDraw(canvas);
        }
    }

    /**
     * The area the children cover is one tile, repeated or mirrored over the whole view
     */
    private void drawTiles(Canvas canvas) {
        Rect tile = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE) {
                // Only VISIBLE children count toward the tile, unlike FlatLayout's drawing, which
                // also includes animating ones.
                tile.union(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            }
        }
        if (tile.isEmpty()) {
            // With no visible child area there are no tiles to draw.
            return;
        }
        Bitmap content = Bitmap.createBitmap(tile.width(), tile.height(), Bitmap.Config.ARGB_8888);
        Canvas tileCanvas = new Canvas(content);
        // Shifts the canvas so the tile's corner lands at 0, 0 of the bitmap; CustomView's
        // rotation and effect run inside the tile.
        tileCanvas.translate(-tile.left, -tile.top);
        super.dispatchDraw(tileCanvas);
        // The LayerTileMode names used here must match Shader.TileMode constants, or valueOf
        // throws IllegalArgumentException.
        Shader.TileMode mode = Shader.TileMode.valueOf(tileMode.name());
        BitmapShader shader = new BitmapShader(content, mode, mode);
        Matrix matrix = new Matrix();
        matrix.setTranslate(tile.left, tile.top);
        // Moves the tile back to its own place so the copies line up from there: a 100 by 100 tile
        // at 50, 80 repeats at 150, 80 and at -50, 80.
        shader.setLocalMatrix(matrix);
        layerPaint.setShader(shader);
        // Paints one rectangle over the whole view with the shader, the opacity and the color
        // filter.
        canvas.drawRect(0, 0, getWidth(), getHeight(), layerPaint);
    }
}
