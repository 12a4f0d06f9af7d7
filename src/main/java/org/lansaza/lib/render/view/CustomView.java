/*
 * Draws the layer's children through FlatLayout after turning the canvas with its RotationHelper.
 * With an effect, it first draws them into an offscreen bitmap. From that bitmap's alpha, blurred
 * by the radius, it paints a colored shape shifted along an angle, plus a second shape on the
 * opposite side when the effect has a background color, and then puts the content on top. Every
 * setter only stores its value and invalidates, because everything is read at draw time.
 */
package org.lansaza.lib.render.view;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.lansaza.lib.KContext;
import org.lansaza.lib.options.LayerFx;
import org.lansaza.lib.options.Rotate;

/**
 * The view of a layer that draws its children itself: turned by its rotation, and with a layer
 * effect (a drop shadow, a glow or an emboss) made from the shape of everything it holds.
 */
public class CustomView extends FlatLayout implements RotatableView {

    private final RotationHelper rotationHelper;
    /**
     * Draws the alpha-only shape, so the paint color becomes the color of that shape.
     */
    private final Paint fxPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private LayerFx fx = LayerFx.NONE;
    private int fxForegroundColor = Color.BLACK;
    private int fxBackgroundColor = Color.WHITE;
    private float fxRadius = 0;
    private float fxAngle = 0;
    private float fxDistance = 0;

    public CustomView(KContext kContext) {
        super(kContext.getAndroidContext());
        rotationHelper = new RotationHelper(kContext, this);
    }

    @Override
    public RotationHelper getRotationHelper() {
        return rotationHelper;
    }

    public void setRotateMode(Rotate mode) {
        rotationHelper.setMode(mode);
        invalidate();
    }

    public void setRotateOffset(float offset) {
        rotationHelper.setOffset(offset);
        invalidate();
    }

    public void setRotateRadius(float radius) {
        rotationHelper.setRadius(radius);
        invalidate();
    }

    public void setFx(LayerFx fx) {
        this.fx = fx;
        invalidate();
    }

    public void setFxForegroundColor(int color) {
        this.fxForegroundColor = color;
        invalidate();
    }

    public void setFxBackgroundColor(int color) {
        this.fxBackgroundColor = color;
        invalidate();
    }

    public void setFxRadius(float radius) {
        this.fxRadius = radius;
        invalidate();
    }

    /**
     * @param angle direction of the effect, in percent of a turn
     */
    public void setFxAngle(float angle) {
        this.fxAngle = angle;
        invalidate();
    }

    public void setFxDistance(float distance) {
        this.fxDistance = distance;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Saving first lets the rotation and the shift be undone in one step once everything is
        // drawn.
        int count = canvas.save();
        rotationHelper.apply(canvas);
        // Moves the content up by the rotation radius after the rotation has been applied.
        canvas.translate(0, -rotationHelper.getRadius());
        // No bitmap can be created with a zero width or height, so in that case the effect is
        // skipped and the children are drawn plainly.
        if (fx == LayerFx.NONE || getWidth() <= 0 || getHeight() <= 0) {
            super.dispatchDraw(canvas);
        } else {
            drawWithFx(canvas);
        }
        canvas.restoreToCount(count);
    }

    private void drawWithFx(Canvas canvas) {
        // Only what lies within the view's own width and height reaches this bitmap, so the effect
        // covers that area only.
        Bitmap content = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        super.dispatchDraw(new Canvas(content));
        Paint blur = new Paint();
        if (fxRadius > 0) {
            blur.setMaskFilter(new BlurMaskFilter(fxRadius, BlurMaskFilter.Blur.NORMAL));
        }
        int[] offset = new int[2];
        // The blurred mask is larger than the content. offset receives the position of the mask's
        // corner relative to the content, which is negative when the blur spreads beyond it.
        Bitmap shape = content.extractAlpha(blur, offset);
        // Converts percent of a turn to radians: 25 becomes 90 degrees, so dx is 0 and dy is the
        // full distance, pointing down.
        double angle = Math.toRadians(fxAngle * 3.6);
        // Effects without a distance stay centered on the content.
        float dx = fx.hasDistance() ? (float) (fxDistance * Math.cos(angle)) : 0;
        float dy = fx.hasDistance() ? (float) (fxDistance * Math.sin(angle)) : 0;
        if (fx.hasBgColor()) {
            // The emboss lights the side facing away from the shadow
            fxPaint.setColor(fxBackgroundColor);
            canvas.drawBitmap(shape, offset[0] - dx, offset[1] - dy, fxPaint);
        }
        // The shapes are drawn first so the content, drawn last, sits on top.
        fxPaint.setColor(fxForegroundColor);
        canvas.drawBitmap(shape, offset[0] + dx, offset[1] + dy, fxPaint);
        canvas.drawBitmap(content, 0, 0, null);
        // Both bitmaps are created anew on every draw and released here.
        shape.recycle();
        content.recycle();
    }
}
