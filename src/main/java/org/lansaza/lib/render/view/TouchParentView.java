/*
 * Root layout of the preset's views. It draws the background image between its own background and
 * its children, and wraps each child's drawing in the transform that the child's module's
 * AnimationHelper gives for the frame. Other code can ask it for the background under a view or
 * for where an animated view really appears. The background bitmap is fetched from
 * backgroundRequest on every use. getBackgroundMatrix places it the same way for onDraw and
 * applyBackground, so a view painting the background under itself lines up with the one drawn
 * here.
 */
package org.lansaza.lib.render.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.annotation.Nullable;

import org.lansaza.lib.KContext;
import org.lansaza.lib.content.request.BitmapRequest;
import org.lansaza.lib.options.BackgroundScroll;
import org.lansaza.lib.options.BitmapColorFilter;
import org.lansaza.lib.render.AnimationHelper;
import org.lansaza.lib.render.RenderModule;

/**
 * The root of a preset's views. It draws the preset background (a color, or an image that may
 * follow the home screen scroll), moves each child by the animations of its module, and maps
 * touches to where the children are drawn.
 */
public class TouchParentView extends FlatLayout {

    private final KContext kContext;
    /**
     * One instance is reused for every child, so what getTransform returns is only valid until its
     * next call.
     */
    private final ViewTransform transform = new ViewTransform();
    /**
     * Paint for the layer that applies a child's alpha and color filter.
     */
    private final Paint childPaint = new Paint();
    private final Paint backgroundPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private BitmapRequest backgroundRequest;
    private BackgroundScroll backgroundScroll = BackgroundScroll.NONE;
    /**
     * Downscaled copy used for blurred backgrounds, kept with the radius it was made for and
     * dropped when the request changes.
     */
    private Bitmap blurredBackground;
    private float blurredRadius;

    public TouchParentView(KContext kContext) {
        super(kContext.getAndroidContext());
        this.kContext = kContext;
    }

    public void setBackgroundRequest(@Nullable BitmapRequest request) {
        this.backgroundRequest = request;
        this.blurredBackground = null;
        invalidate();
    }

    public void setBackgroundScroll(BackgroundScroll scroll) {
        this.backgroundScroll = scroll;
        invalidate();
    }

    public void setBackgroundFilter(BitmapColorFilter filter, float amount, int color, float dim) {
        backgroundPaint.setColorFilter(ColorFilters.create(filter, amount, color, dim));
        invalidate();
    }

    @Nullable
    private Bitmap getBackgroundBitmap() {
        Bitmap bitmap = backgroundRequest != null ? backgroundRequest.getOutput(getContext()) : null;
        // A recycled bitmap counts as no image.
        return bitmap != null && !bitmap.isRecycled() ? bitmap : null;
    }

    /**
     * Places the image over the view: it covers the view, and when it scrolls it is as high as
     * the view and moves across its extra width with the home screen offset
     */
    private Matrix getBackgroundMatrix(Bitmap bitmap) {
        // At least 1, so a view not yet laid out still gets a nonzero scale.
        float width = Math.max(1, getWidth());
        float height = Math.max(1, getHeight());
        // Scales the image to cover the view: a 1080 by 1920 view and a 2160 by 1920 image give
        // scale 1, with 1080 extra pixels across and none down.
        float scale = Math.max(width / bitmap.getWidth(), height / bitmap.getHeight());
        float extraX = bitmap.getWidth() * scale - width;
        float extraY = bitmap.getHeight() * scale - height;
        float offset = 0.5f;
        if (backgroundScroll != BackgroundScroll.NONE) {
            // Offset 0 shows the left edge and 1 the right; with offset 0.25 the example moves the
            // image 270 pixels left. Without scrolling the offset stays at 0.5, centered.
            offset = kContext.getRenderState().getOffsetXValue();
            if (backgroundScroll == BackgroundScroll.INVERTED) {
                // INVERTED moves the image the opposite way to the home screen.
                offset = 1 - offset;
            }
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // The offset is clamped to 0..1, and the image is always centered vertically.
        matrix.postTranslate(-extraX * Math.max(0, Math.min(1, offset)), -extraY / 2f);
        return matrix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw runs first and children are drawn after onDraw, so the image lies over the
        // view's own background and under every child.
        super.onDraw(canvas);
        Bitmap bitmap = getBackgroundBitmap();
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, getBackgroundMatrix(bitmap), backgroundPaint);
        }
    }

    /**
     * Sets the paint to show the background that lies under the point x, y of a view
     *
     * @param blur radius of the blur of the background, 0 for none
     */
    public void applyBackground(Paint paint, View view, float x, float y, float blur) {
        Rect origin = new Rect();
        // An empty rect at 0,0 becomes the top-left corner of view in this view's coordinates.
        offsetDescendantRectToMyCoords(view, origin);
        Bitmap bitmap = getBackgroundBitmap();
        if (bitmap == null) {
            // With no image the paint shows the plain background color, or nothing.
            paint.setShader(null);
            paint.setColor(getBackground() instanceof ColorDrawable
                    ? ((ColorDrawable) getBackground()).getColor() : Color.TRANSPARENT);
            return;
        }
        Matrix matrix = getBackgroundMatrix(bitmap);
        if (blur > 0) {
            // A blur by scaling down and up again, one step per 4 pixels of radius
            if (blurredBackground == null || blurredRadius != blur) {
                // Example: blur 8 gives factor 3, so a 2160-wide image is cached 720 wide and
                // smoothed by filtered scaling; a new radius builds it again.
                float factor = 1 + blur / 4f;
                blurredBackground = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() / factor)),
                        Math.max(1, (int) (bitmap.getHeight() / factor)), true);
                blurredRadius = blur;
            }
            // Scales the small image back up so the same cover matrix fits it.
            matrix.preScale(bitmap.getWidth() / (float) blurredBackground.getWidth(),
                    bitmap.getHeight() / (float) blurredBackground.getHeight());
            bitmap = blurredBackground;
        }
        // Shifts the image so that what lies at point x, y of view falls at the paint's 0,0.
        matrix.postTranslate(-(origin.left + x), -(origin.top + y));
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        // Copies the background color filter so the piece matches the image drawn in onDraw.
        paint.setColorFilter(backgroundPaint.getColorFilter());
    }

    /**
     * @return the animation step of the module of a child, or null when it has none
     */
    @Nullable
    private ViewTransform getTransform(View child) {
        // A child's tag holds its module.
        Object module = child.getTag();
        if (module instanceof RenderModule) {
            AnimationHelper helper = ((RenderModule) module).getAnimationHelper();
            if (helper != null) {
                transform.reset();
                helper.applyTransformation(transform, child);
                // An identity step returns null so drawChild takes the plain path.
                return transform.isIdentity() ? null : transform;
            }
        }
        return null;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        ViewTransform childTransform = getTransform(child);
        if (childTransform == null) {
            return super.drawChild(canvas, child, drawingTime);
        }
        int count = canvas.save();
        // Concatenated onto the current canvas, so the matrix works in this view's coordinates.
        canvas.concat(childTransform.getMatrix());
        if (childTransform.getAlpha() < 1 || childTransform.getColorFilter() != null) {
            childPaint.setAlpha(Math.round(255 * childTransform.getAlpha()));
            childPaint.setColorFilter(childTransform.getColorFilter());
            // A layer makes alpha and filter act on the child as a whole, so its overlapping parts
            // do not show through each other; an alpha of 0.5 becomes 128.
            canvas.saveLayer(null, childPaint);
        }
        boolean result = super.drawChild(canvas, child, drawingTime);
        // Restoring to the count saved before the matrix also pops the layer when one was made.
        canvas.restoreToCount(count);
        return result;
    }

    /**
     * Moves bounds, in this view's coordinates, to where the animations of the child holding the
     * view draw it
     *
     * @return false when the view is animated out of sight
     */
    public boolean isViewHit(View view, RectF bounds) {
        View child = view;
        // Climbs to the ancestor that is a direct child of this view; a view not inside this one
        // ends at its top and gets no transform.
        while (child.getParent() != this && child.getParent() instanceof View) {
            child = (View) child.getParent();
        }
        ViewTransform childTransform = child.getParent() == this ? getTransform(child) : null;
        if (childTransform != null) {
            // mapRect changes bounds in place to the axis-aligned box around the transformed rect,
            // so a rotated view's hit area grows.
            childTransform.getMatrix().mapRect(bounds);
            // Only a fully transparent view counts as out of sight; any other alpha still hits.
            return childTransform.getAlpha() > 0;
        }
        return true;
    }
}
