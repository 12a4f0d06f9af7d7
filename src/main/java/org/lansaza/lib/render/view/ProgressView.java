/*
 * Draws a progress bar or ring from the 0 to 1 fraction that getFraction computes. onDrawObject
 * either draws one continuous stroke or bar through drawSolid, or loops over the items. In the
 * loop, the first round(fraction × count) items get getItemColor and the rest get bgColor.
 * drawItem places each item in its bar slot or on the ring and passes any item that is not a line
 * to drawShape. The object height is the bar thickness including growth, or size for a ring, and
 * getItemTop aligns thinner items within that thickness. A single paint is reused, and its shader
 * is cleared at the start of every draw.
 */
package org.lansaza.lib.render.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.LinearGradient;
import android.graphics.Matrix;

import org.lansaza.lib.KContext;
import org.lansaza.lib.options.PaintMode;
import org.lansaza.lib.options.Progress;
import org.lansaza.lib.options.ProgressAlign;
import org.lansaza.lib.options.ProgressColorMode;
import org.lansaza.lib.options.ProgressMode;
import org.lansaza.lib.options.ProgressShape;
import org.lansaza.lib.options.ProgressStyle;

/**
 * A progress bar (FLAT) or ring (CIRCLE): solid, or made of count dots or lines. The filled part
 * shows the level of a {@link Progress} source, or of a custom level between min and max.
 */
public class ProgressView extends RenderView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Progress progress = Progress.CUSTOM;
    private ProgressStyle progressStyle = ProgressStyle.FLAT;
    private ProgressMode progressMode = ProgressMode.SOLID;
    private ProgressShape progressShape = ProgressShape.CIRCLE;
    private ProgressAlign align = ProgressAlign.CENTER;
    private ProgressColorMode colorMode = ProgressColorMode.FLAT;
    private PaintMode colorFilter = PaintMode.NORMAL;
    /**
     * Drawing treats values below 1 as 1.
     */
    private int itemCount = 10;
    /**
     * Bar length or ring diameter; also the object width.
     */
    private float size = 100;
    private float shapeWidth = 50;
    /**
     * Bar thickness, or item height, before growAmount is applied.
     */
    private float shapeHeight = 10;
    private float growAmount = 0;
    private float itemRotation = 0;
    private float min = 0;
    private float max = 100;
    /**
     * A raw value between min and max for the custom source; for any other source it is passed to
     * progress.getLevel.
     */
    private float level = 0;
    private int fgColor = Color.WHITE;
    private int bgColor = Color.GRAY;
    private int gradientColor = Color.DKGRAY;
    /**
     * Empty by default. MULTI then uses fgColor for items, and the fgColor and gradientColor pair
     * for solid drawing until at least two colors are set.
     */
    private int[] gradientColors = new int[0];

    public ProgressView(KContext kContext, boolean onRoot) {
        super(kContext, onRoot);
    }

    public Progress getProgress() {
        return progress;
    }

    public void setProgress(Progress progress) {
        this.progress = progress;
        invalidate();
    }

    public void setItemCount(int count) {
        this.itemCount = count;
        invalidate();
    }

    public void setProgressStyle(ProgressStyle style) {
        this.progressStyle = style;
        // The object height switches between size and thickness, so the view is measured again.
        invalidateObject();
    }

    public void setProgressShape(ProgressShape shape) {
        this.progressShape = shape;
        invalidate();
    }

    public void setProgressMode(ProgressMode mode) {
        this.progressMode = mode;
        invalidateObject();
    }

    public void setSize(float size) {
        this.size = size;
        invalidateObject();
    }

    /**
     * @param width room each item takes in its slot, in percent
     */
    public void setShapeWidth(float width) {
        this.shapeWidth = width;
        invalidate();
    }

    public void setShapeHeight(float height) {
        this.shapeHeight = height;
        invalidateObject();
    }

    /**
     * @param grow how much the last filled item grows, 1 doubles it
     */
    public void setGrowAmount(float grow) {
        this.growAmount = grow;
        invalidateObject();
    }

    public void setAlign(ProgressAlign align) {
        this.align = align;
        invalidate();
    }

    public void setItemRotation(float rotation) {
        this.itemRotation = rotation;
        invalidate();
    }

    public void setMin(float min) {
        this.min = min;
        invalidate();
    }

    public void setMax(float max) {
        this.max = max;
        invalidate();
    }

    public void setLevel(float level) {
        this.level = level;
        invalidate();
    }

    public void setFgColor(int color) {
        this.fgColor = color;
        invalidate();
    }

    public void setBgColor(int color) {
        this.bgColor = color;
        invalidate();
    }

    public void setGradientColor(int color) {
        this.gradientColor = color;
        invalidate();
    }

    public void setGradientColors(int[] colors) {
        this.gradientColors = colors;
        invalidate();
    }

    public void setProgressColorMode(ProgressColorMode mode) {
        this.colorMode = mode;
        invalidate();
    }

    public void setProgressColorFilter(PaintMode mode) {
        this.colorFilter = mode;
        invalidate();
    }

    /**
     * @return the filled part, 0 to 1
     */
    public float getFraction() {
        float fraction;
        if (progress.isCustom()) {
            // Level 30 with min 0 and max 200 gives 0.15. When min equals max the result is 0,
            // which avoids dividing by zero.
            fraction = max != min ? (level - min) / (max - min) : 0;
        } else {
            // For example, a getLevel result of 3 over a split count of 10 gives 0.3. The divisor
            // is kept at 1 or more.
            fraction = progress.getLevel(getKContext(), level) / Math.max(1, progress.getSplitCount(itemCount));
        }
        // Clamped so that a level outside the range still draws inside the object: level 250 with
        // max 200 gives 1.
        return Math.max(0, Math.min(1, fraction));
    }

    private float getThickness() {
        // shapeHeight 10 with grow 1 gives 20. A negative grow counts as 0, so the thickness never
        // falls below shapeHeight.
        return shapeHeight * (1 + Math.max(0, growAmount));
    }

    @Override
    public float getObjectWidth() {
        return size;
    }

    @Override
    public float getObjectHeight() {
        return progressStyle == ProgressStyle.CIRCLE ? size : getThickness();
    }

    private int getItemColor(float position) {
        if (colorMode == ProgressColorMode.MULTI && gradientColors.length > 0) {
            // Splits 0 to 1 into equal buckets: with 4 colors, position 0.6 picks index 2, and
            // position 1 would give 4, which is clamped to 3.
            return gradientColors[Math.min(gradientColors.length - 1, (int) (position * gradientColors.length))];
        } else if (colorMode == ProgressColorMode.GRADIENT) {
            return blend(fgColor, gradientColor, position);
        }
        return fgColor;
    }

    private static int blend(int from, int to, float amount) {
        // Blends every channel, alpha included, in a straight line and rounds the result; amounts
        // outside 0 to 1 are clamped.
        float a = Math.max(0, Math.min(1, amount));
        return Color.argb(
                Math.round(Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * a),
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * a),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * a),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * a));
    }

    @Override
    protected void onDrawObject(Canvas canvas) {
        // Clears the gradient shader that drawSolid may have left on the paint, and sets the blend
        // mode again for this draw.
        paint.setShader(null);
        colorFilter.apply(paint);
        float fraction = getFraction();
        if (!progressMode.hasCount()) {
            drawSolid(canvas, fraction);
            return;
        }
        int count = Math.max(1, itemCount);
        // Fraction 0.34 with count 10 fills items 0, 1 and 2.
        int filled = Math.round(fraction * count);
        for (int i = 0; i < count; i++) {
            boolean isFilled = i < filled;
            // Only the last filled item, at index filled - 1, grows; when filled is 0, no item
            // grows.
            float grow = (i == filled - 1) ? 1 + Math.max(0, growAmount) : 1;
            // Positions run from 0 for the first item to 1 for the last: with count 5 the position
            // is i / 4. A single item gets 0.
            paint.setColor(isFilled ? getItemColor(count > 1 ? i / (float) (count - 1) : 0) : bgColor);
            drawItem(canvas, i, count, grow);
        }
    }

    private void drawSolid(Canvas canvas, float fraction) {
        paint.setStyle(Paint.Style.STROKE);
        // The ring is inset by half the grown thickness so that the wider foreground stroke stays
        // inside size. For size 100, shapeHeight 10 and grow 1: inset 10, the ring spans 10 to 90,
        // and the 20 wide foreground stroke covers 0 to 100.
        float thickness = shapeHeight;
        if (progressStyle == ProgressStyle.CIRCLE) {
            paint.setStrokeWidth(thickness);
            float inset = getThickness() / 2f;
            RectF ring = new RectF(inset, inset, size - inset, size - inset);
            paint.setColor(bgColor);
            canvas.drawOval(ring, paint);
            paint.setColor(fgColor);
            if (colorMode != ProgressColorMode.FLAT) {
                int[] colors = colorMode == ProgressColorMode.MULTI && gradientColors.length > 1
                        ? gradientColors : new int[]{fgColor, gradientColor};
                Shader sweep = new SweepGradient(size / 2f, size / 2f, colors, null);
                Matrix start = new Matrix();
                // SweepGradient starts at three o'clock; turning it by -90 makes its first color
                // start at the top, where the arc starts.
                start.setRotate(-90, size / 2f, size / 2f);
                sweep.setLocalMatrix(start);
                paint.setShader(sweep);
            }
            paint.setStrokeWidth(thickness * (1 + Math.max(0, growAmount)));
            canvas.drawArc(ring, -90, 360 * fraction, false, paint);
        } else {
            // The background rect is shapeHeight thick and the foreground rect uses the grown
            // thickness; both are placed by getItemTop. The gradient spans the full size, so a
            // color depends on its x position, not on the fraction.
            paint.setStyle(Paint.Style.FILL);
            float top = getItemTop(thickness);
            paint.setColor(bgColor);
            canvas.drawRect(0, top, size, top + thickness, paint);
            if (colorMode != ProgressColorMode.FLAT) {
                int[] colors = colorMode == ProgressColorMode.MULTI && gradientColors.length > 1
                        ? gradientColors : new int[]{fgColor, gradientColor};
                paint.setShader(new LinearGradient(0, 0, size, 0, colors, null, Shader.TileMode.CLAMP));
            }
            paint.setColor(fgColor);
            float grown = thickness * (1 + Math.max(0, growAmount));
            top = getItemTop(grown);
            canvas.drawRect(0, top, size * fraction, top + grown, paint);
        }
    }

    /**
     * Top of an item of the given height across a bar, by the alignment
     */
    private float getItemTop(float height) {
        // For thickness 20 and height 10: TOP gives 0, BOTTOM gives 10, and CENTER gives 5.
        float thickness = getThickness();
        if (align == ProgressAlign.TOP) {
            return 0;
        } else if (align == ProgressAlign.BOTTOM) {
            return thickness - height;
        }
        return (thickness - height) / 2f;
    }

    private void drawItem(Canvas canvas, int index, int count, float grow) {
        paint.setStyle(Paint.Style.FILL);
        float height = shapeHeight * grow;
        float cx;
        float cy;
        float slot;
        // Both the ring rotation and the rotation in drawShape are undone by the restore, so no
        // turn carries over to the next item.
        canvas.save();
        if (progressStyle == ProgressStyle.CIRCLE) {
            // Items sit on radius (size - thickness) / 2 so that grown items fit. The slot is the
            // arc length per item: size 100, thickness 10 and count 8 give radius 45 and a slot of
            // about 35.3. Index 0 is at -90 degrees, the top.
            float radius = (size - getThickness()) / 2f;
            slot = (float) (Math.PI * 2 * radius / count);
            double angle = Math.toRadians(360.0 * index / count - 90);
            cx = size / 2f + (float) (radius * Math.cos(angle));
            cy = size / 2f + (float) (radius * Math.sin(angle));
            // Lines point to the centre
            canvas.rotate(360f * index / count, cx, cy);
        } else {
            // Size 200 with count 10 gives a slot of 20, so item i is centred at 20 × (i + 0.5).
            slot = size / count;
            cx = slot * (index + 0.5f);
            cy = getItemTop(height) + height / 2f;
        }
        // A percent of the slot clamped to 1 through 100: slot 20 with shapeWidth 50 gives 10.
        float width = slot * Math.max(1, Math.min(100, shapeWidth)) / 100f;
        if (progressMode == ProgressMode.LINES) {
            canvas.drawRect(cx - width / 2f, cy - height / 2f, cx + width / 2f, cy + height / 2f, paint);
        } else {
            // The side passed is min(width, height), which keeps a shape within both its slot and
            // its height.
            drawShape(canvas, cx, cy, Math.min(width, height), height);
        }
        canvas.restore();
    }

    private void drawShape(Canvas canvas, float cx, float cy, float side, float height) {
        if (progressShape.hasRotation()) {
            canvas.rotate(itemRotation, cx, cy);
        }
        // Shapes with hasHeight take the full item height. RECT and OVAL are 1.5 times the side
        // wide, so a side of 10 gives an oval 15 wide.
        float h = progressShape.hasHeight() ? height : side;
        float w = progressShape == ProgressShape.RECT || progressShape == ProgressShape.OVAL ? side * 1.5f : side;
        RectF box = new RectF(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f);
        switch (progressShape) {
            case CIRCLE:
            case OVAL:
                canvas.drawOval(box, paint);
                break;
            case TRIANGLE:
                Path path = new Path();
                path.moveTo(box.centerX(), box.top);
                path.lineTo(box.right, box.bottom);
                path.lineTo(box.left, box.bottom);
                path.close();
                canvas.drawPath(path, paint);
                break;
            default:
                canvas.drawRect(box, paint);
        }
    }
}
