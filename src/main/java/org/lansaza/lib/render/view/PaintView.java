/*
 * Turns a set of paint options into one configured TextPaint for a subclass to draw with. Each
 * setter stores a value and redraws. Setters that change how far the drawing reaches past the
 * object (stroke width, style, shadow, shadow distance and blur) call invalidateObject instead, so
 * the view is measured again through getObjectMargin. getPaint resets the shared paint on every
 * call and then takes one of three paths: a background mask supplied by the enclosing
 * TouchParentView, a DST_OUT cut-out, or a shader built from the gradient options with an optional
 * bitmap color filter and shadow layer.
 */
package org.lansaza.lib.render.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.ViewParent;

import androidx.annotation.Nullable;

import org.lansaza.lib.EditorState;
import org.lansaza.lib.KContext;
import org.lansaza.lib.ModuleResource;
import org.lansaza.lib.content.request.BitmapRequest;
import org.lansaza.lib.options.BitmapColorFilter;
import org.lansaza.lib.options.BitmapTileMode;
import org.lansaza.lib.options.Gradient;
import org.lansaza.lib.options.MaskFilter;
import org.lansaza.lib.options.PaintMode;
import org.lansaza.lib.options.PaintStyle;
import org.lansaza.lib.options.Shadow;

/**
 * A {@link RenderView} that draws with one paint: color, stroke, style and blend mode, a gradient
 * (linear, radial, sweep or a bitmap), a mask and an outer shadow. Percent values (gradient
 * width, offset and centre) are relative to the object size.
 */
public abstract class PaintView extends RenderView {

    /**
     * The one paint returned by both getRawPaint and getPaint. Stroke width is set only through
     * setStrokeWidth and lasts across calls. getPaint rewrites color, style, color filter, shader
     * and shadow layer every time.
     */
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.WHITE;
    private PaintStyle paintStyle = PaintStyle.FILL;
    private PaintMode paintMode = PaintMode.NORMAL;
    private Gradient gradient = Gradient.NONE;
    private int gradientColor = Color.GRAY;
    /**
     * Gradient width, offset and centres are percents of the object size, so 100 is the whole
     * width and 50 is the middle.
     */
    private float gradientWidth = 100;
    private float gradientOffset = 50;
    private float gradientXCenter = 50;
    private float gradientYCenter = 50;
    private BitmapTileMode bitmapTileMode = BitmapTileMode.CLAMP;
    /**
     * Zero means the bitmap is scaled so that its width matches the larger object side.
     */
    private float bitmapWidth = 0;
    private BitmapColorFilter bitmapFilter = BitmapColorFilter.NONE;
    private float bitmapFilterAmount = 0;
    private int bitmapFilterColor = Color.WHITE;
    private float bitmapDim = 0;
    private float bitmapBlur = 0;
    private MaskFilter maskFilter = MaskFilter.NONE;
    private Shadow shadow = Shadow.NONE;
    private int shadowColor = Color.BLACK;
    private float shadowDirection = 45;
    private float shadowDistance = 0;
    private float shadowBlur = 0;
    /**
     * Source of the bitmap for Gradient.BITMAP; while it is null that gradient gets no shader.
     */
    private BitmapRequest contentRequest;

    public PaintView(KContext kContext, boolean onRoot) {
        super(kContext, onRoot);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setStrokeWidth(float width) {
        // The stroke adds half its width to the margin only when the style is not FILL, but the
        // view is measured again in every case.
        paint.setStrokeWidth(width);
        invalidateObject();
    }

    public void setPaintStyle(PaintStyle style) {
        this.paintStyle = style;
        invalidateObject();
    }

    public void setPaintMode(PaintMode mode) {
        this.paintMode = mode;
        invalidate();
    }

    public void setGradient(Gradient gradient) {
        this.gradient = gradient;
        invalidate();
    }

    public void setGradientColor(int color) {
        this.gradientColor = color;
        invalidate();
    }

    public void setGradientWidth(float width) {
        this.gradientWidth = width;
        invalidate();
    }

    public void setGradientOffset(float offset) {
        this.gradientOffset = offset;
        invalidate();
    }

    public void setGradientXCenter(float center) {
        this.gradientXCenter = center;
        invalidate();
    }

    public void setGradientYCenter(float center) {
        this.gradientYCenter = center;
        invalidate();
    }

    public void setBitmapTileMode(BitmapTileMode mode) {
        this.bitmapTileMode = mode;
        invalidate();
    }

    public void setBitmapWidth(float width) {
        this.bitmapWidth = width;
        invalidate();
    }

    public void setBitmapFilter(BitmapColorFilter filter) {
        this.bitmapFilter = filter;
        invalidate();
    }

    public void setBitmapFilterAmount(float amount) {
        this.bitmapFilterAmount = amount;
        invalidate();
    }

    public void setBitmapFilterColor(int color) {
        this.bitmapFilterColor = color;
        invalidate();
    }

    public void setBitmapDim(float dim) {
        this.bitmapDim = dim;
        invalidate();
    }

    /**
     * Blur of the background seen through a {@link MaskFilter#BLURRED} mask
     */
    public void setBitmapBlur(float blur) {
        this.bitmapBlur = blur;
        invalidate();
    }

    public void setMaskFilter(MaskFilter filter) {
        this.maskFilter = filter;
        invalidate();
    }

    public MaskFilter getMaskFilter() {
        return maskFilter;
    }

    public void setShadow(Shadow shadow) {
        this.shadow = shadow;
        invalidateObject();
    }

    public void setShadowColor(int color) {
        this.shadowColor = color;
        invalidate();
    }

    public float getShadowDirection() {
        return shadowDirection;
    }

    /**
     * Only redraws, because the margin reserves shadow distance plus blur on every side, so
     * turning the shadow never changes the measured size.
     */
    public void setShadowDirection(float direction) {
        this.shadowDirection = direction;
        invalidate();
    }

    public float getShadowDistance() {
        return shadowDistance;
    }

    public void setShadowDistance(float distance) {
        this.shadowDistance = distance;
        invalidateObject();
    }

    public float getShadowBlur() {
        return shadowBlur;
    }

    public void setShadowBlur(float blur) {
        this.shadowBlur = blur;
        invalidateObject();
    }

    public void setContentRequest(@Nullable BitmapRequest request) {
        this.contentRequest = request;
        invalidate();
    }

    /**
     * @return the font from the preset's files, or the default one when it is missing or unreadable
     */
    protected Typeface loadTypeface(@Nullable ModuleResource font) {
        Typeface loaded = null;
        EditorState state = getKContext().getConfig();
        // Falls back to Typeface.DEFAULT when the font is null, there is no config, the path is
        // empty, or state.loadTypeface returns null.
        if (font != null && state != null && !TextUtils.isEmpty(font.getPath())) {
            loaded = state.loadTypeface(font);
        }
        return loaded != null ? loaded : Typeface.DEFAULT;
    }

    /**
     * Stroke half widths and the shadow reach beyond the object
     */
    @Override
    protected float getObjectMargin() {
        // For example, a STROKE width of 8 with shadow distance 6 and blur 4 gives 4 + 10 = 14 per
        // side, and RenderView.onMeasure doubles this. A masked object reserves no shadow room.
        float margin = paintStyle != PaintStyle.FILL ? paint.getStrokeWidth() / 2f : 0;
        if (shadow != Shadow.NONE && !maskFilter.isMasked()) {
            margin += shadowDistance + shadowBlur;
        }
        return margin;
    }

    /**
     * @return the paint as it is, for measuring
     */
    protected TextPaint getRawPaint() {
        return paint;
    }

    /**
     * @return the paint, set up for the current object size
     */
    protected TextPaint getPaint() {
        paint.setColor(color);
        // Depends on PaintStyle constants having the same names as Paint.Style constants; any
        // other name makes valueOf throw IllegalArgumentException.
        paint.setStyle(Paint.Style.valueOf(paintStyle.name()));
        // The paint is reused, so a filter, shader or shadow from the previous call would remain
        // unless it is cleared here.
        paint.setColorFilter(null);
        // Runs before the mask branch, so the DST_OUT xfermode set for CLIP_ALL replaces any blend
        // mode set here.
        paintMode.apply(paint);
        paint.setShader(null);
        paint.clearShadowLayer();
        if (maskFilter.isBgMask()) {
            // A background mask gets neither the gradient shader nor the shadow; the paint's look
            // then comes from applyBackground.
            applyBackgroundMask();
        } else if (maskFilter == MaskFilter.CLIP_ALL) {
            // Cuts the shape out of what was drawn below it
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        } else {
            // May be null (Gradient.NONE, or a missing bitmap), in which case the shape is drawn
            // in plain color.
            paint.setShader(createShader(getObjectWidth(), getObjectHeight()));
            if (gradient == Gradient.BITMAP) {
                paint.setColorFilter(ColorFilters.create(bitmapFilter, bitmapFilterAmount, bitmapFilterColor, bitmapDim));
            }
            if (shadow != Shadow.NONE) {
                double angle = Math.toRadians(shadowDirection);
                // The blur is kept at 0.5 or more because a zero radius removes the shadow layer.
                // With direction 45 and distance 10, dx = dy ≈ 7.07; direction 90 puts the shadow
                // straight down.
                paint.setShadowLayer(Math.max(0.5f, shadowBlur), (float) (shadowDistance * Math.cos(angle)),
                        (float) (shadowDistance * Math.sin(angle)), shadowColor);
            }
        }
        return paint;
    }

    @Nullable
    private Shader createShader(float width, float height) {
        // Sizes below 1 are raised to 1 so that gradients and bitmap scales never work from a zero
        // span.
        float w = Math.max(1, width);
        float h = Math.max(1, height);
        float cx = w * gradientXCenter / 100f;
        float cy = h * gradientYCenter / 100f;
        switch (gradient) {
            case LINEAR:
                // The color changes along a band of width percent, centred at offset percent
                float band = w * Math.max(1, gradientWidth) / 100f;
                // With w 200, width 50 and offset 50: band 100, start 50, so the gradient runs
                // from 50 to 150. CLAMP paints solid color to the left of that range and solid
                // gradientColor to the right.
                float start = w * gradientOffset / 100f - band / 2f;
                return new LinearGradient(start, 0, start + band, 0, color, gradientColor, Shader.TileMode.CLAMP);
            case RADIAL:
                // The radius is a percent of the larger side: for 200 x 100 at width 100 it is
                // 200.
                float radius = Math.max(w, h) * Math.max(1, gradientWidth) / 100f;
                return new RadialGradient(cx, cy, radius, color, gradientColor, Shader.TileMode.CLAMP);
            case SWEEP:
                // color is placed at both ends so the sweep meets itself without a seam. The
                // offset percent times 3.6 gives degrees, so 50 turns the sweep 180.
                SweepGradient sweep = new SweepGradient(cx, cy, new int[]{color, gradientColor, color}, null);
                Matrix rotation = new Matrix();
                rotation.setRotate(gradientOffset * 3.6f, cx, cy);
                sweep.setLocalMatrix(rotation);
                return sweep;
            case BITMAP:
                Bitmap bitmap = contentRequest != null ? contentRequest.getOutput(getContext()) : null;
                // With no request, no bitmap, or a recycled bitmap, no shader is used and the
                // shape is drawn in plain color.
                if (bitmap == null || bitmap.isRecycled()) {
                    return null;
                }
                Matrix matrix = new Matrix();
                Shader.TileMode tile = Shader.TileMode.CLAMP;
                if (bitmapTileMode == BitmapTileMode.STRETCH) {
                    // STRETCH scales each axis on its own: a 50 x 25 bitmap on a 200 x 100 object
                    // gets 4 x 4.
                    matrix.setScale(w / bitmap.getWidth(), h / bitmap.getHeight());
                } else {
                    // The other modes keep the aspect ratio: a bitmap 100 wide on an object whose
                    // larger side is 300 gets scale 3.
                    float scale = (bitmapWidth > 0 ? bitmapWidth : Math.max(w, h)) / bitmap.getWidth();
                    matrix.setScale(scale, scale);
                    if (bitmapTileMode != BitmapTileMode.CLAMP) {
                        // Any mode other than CLAMP and STRETCH must share its name with a
                        // Shader.TileMode, or valueOf throws.
                        tile = Shader.TileMode.valueOf(bitmapTileMode.name());
                    }
                }
                BitmapShader shader = new BitmapShader(bitmap, tile, tile);
                shader.setLocalMatrix(matrix);
                return shader;
            default:
                return null;
        }
    }

    /**
     * Paints the shape with the root background it covers
     */
    private void applyBackgroundMask() {
        ViewParent parent = getParent();
        // Climbs to the nearest TouchParentView. If there is none, the paint is left with its
        // color only.
        while (parent != null && !(parent instanceof TouchParentView)) {
            parent = parent.getParent();
        }
        if (parent != null) {
            // Where onDraw puts the object's top left corner in this view
            float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - getObjectWidth()) / 2f;
            float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - getObjectHeight()) / 2f
                    - getRotationHelper().getRadius();
            ((TouchParentView) parent).applyBackground(paint, this, x, y, maskFilter.hasBlur() ? bitmapBlur : 0);
        }
    }
}
