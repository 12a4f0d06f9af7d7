/*
 * Builds a baseline path, either a straight line or a circular arc whose length equals the
 * measured text width, and caches it together with its bounding box. Every setter clears that
 * cache through invalidateText, and getObjectWidth, getObjectHeight or onDrawObject rebuilds it on
 * first use. The same setupPaint settings go onto the measuring paint and the drawing paint, so
 * the measured path matches the drawn text. The stretch is applied only as a vertical canvas
 * scale.
 */
package org.lansaza.lib.render.view;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;

import androidx.annotation.Nullable;

import org.lansaza.lib.KContext;
import org.lansaza.lib.ModuleResource;
import org.lansaza.lib.options.CurvedTextMode;

/**
 * Draws one line of text along an arc of the given angle (a negative angle bends it down). The
 * text keeps its width, is fitted to a width, or has its letters a fixed spacing apart; its
 * letters can be stretched up by a ratio and slanted by a skew, both in percent.
 */
public class CurvedTextView extends PaintView {

    private String text = "";
    private Typeface typeface = Typeface.DEFAULT;
    private float textSize = 20;
    private CurvedTextMode mode = CurvedTextMode.NORMAL;
    private float angle = 0;
    private float textWidth = 0;
    private float spacing = 0;
    private float ratio = 0;
    private float skew = 0;
    /**
     * Box of the cached path, including ascent and descent, moved to 0, 0; it is valid only while
     * path is not null.
     */
    private final RectF bounds = new RectF();
    /**
     * The cached baseline; null means it must be rebuilt.
     */
    private Path path;

    public CurvedTextView(KContext kContext, boolean onRoot) {
        super(kContext, onRoot);
    }

    public void setText(String text) {
        this.text = text != null ? text : "";
        invalidateText();
    }

    public void setTypeface(@Nullable ModuleResource font) {
        this.typeface = loadTypeface(font);
        invalidateText();
    }

    public void setTextSize(float size) {
        this.textSize = size;
        invalidateText();
    }

    public void setTextMode(CurvedTextMode mode) {
        this.mode = mode;
        invalidateText();
    }

    public void setTextAngle(float angle) {
        this.angle = angle;
        invalidateText();
    }

    public void setTextWidth(float width) {
        this.textWidth = width;
        invalidateText();
    }

    public void setTextSpacing(float spacing) {
        this.spacing = spacing;
        invalidateText();
    }

    public void setTextRatio(float ratio) {
        this.ratio = ratio;
        invalidateText();
    }

    public void setTextSkew(float skew) {
        this.skew = skew;
        invalidateText();
    }

    private void invalidateText() {
        // Dropping the cached path makes the next size query or draw measure again with the new
        // settings.
        path = null;
        invalidateObject();
    }

    private void setupPaint(TextPaint paint) {
        paint.setTypeface(typeface);
        // The size floors at 1, so neither measuring nor the spacing division below works with
        // zero.
        paint.setTextSize(Math.max(1, textSize));
        // Reset before measuring, so FIT_TO_WIDTH measures the unscaled text instead of building
        // on the scale left by the previous call.
        paint.setTextScaleX(1);
        // Letter spacing is given in ems, so 10 pixels at size 20 becomes 0.5.
        paint.setLetterSpacing(mode == CurvedTextMode.FIXED_SPACING ? spacing / Math.max(1, textSize) : 0);
        if (mode == CurvedTextMode.FIT_TO_WIDTH && textWidth > 0 && !text.isEmpty()) {
            // Squeezes or widens the glyphs to reach the width: a measured 200 against a width of
            // 100 gives a scale of 0.5.
            paint.setTextScaleX(textWidth / Math.max(1, paint.measureText(text)));
        }
        // A positive skew gives a negative value, which slants glyphs to the right, so 25 gives
        // -0.25.
        paint.setTextSkewX(-skew / 100f);
    }

    /**
     * The arc the baseline follows, moved so that the text starts at 0, 0
     */
    private Path getPath() {
        if (path == null) {
            TextPaint paint = getRawPaint();
            setupPaint(paint);
            float length = Math.max(1, paint.measureText(text));
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Clamped short of a full turn so the arc never closes on itself.
            float sweep = Math.max(-359, Math.min(359, angle));
            path = new Path();
            // Below one degree the arc is drawn as a straight line of the text's length.
            if (Math.abs(sweep) < 1) {
                path.moveTo(0, 0);
                path.lineTo(length, 0);
            } else {
                // Makes the arc length equal the text length: 157 pixels over 90 degrees (about
                // 1.571 radians) gives a radius of about 100.
                float radius = (float) (length / Math.toRadians(Math.abs(sweep)));
                RectF circle = new RectF(0, 0, 2 * radius, 2 * radius);
                if (sweep > 0) {
                    // Angles run clockwise from three o'clock, so this arc is centered on 270, the
                    // top of the circle, and runs left to right.
                    path.addArc(circle, 270 - sweep / 2f, sweep);
                } else {
                    // A negative sweep runs counterclockwise around the bottom of the circle,
                    // centered on 90, so the text still reads left to right.
                    path.addArc(circle, 90 - sweep / 2f, sweep);
                }
            }
            // Takes the exact bounds of the curve, then grows them by the font's ascent (negative)
            // above and its descent below so whole glyphs fit.
            path.computeBounds(bounds, true);
            bounds.top += metrics.ascent;
            bounds.bottom += metrics.descent;
            Matrix move = new Matrix();
            // Shifts the path so the top-left corner of the bounds lands at 0, 0, and the bounds
            // are moved to match.
            move.setTranslate(-bounds.left, -bounds.top);
            path.transform(move);
            bounds.offsetTo(0, 0);
        }
        return path;
    }

    private float getStretch() {
        // The ratio is in percent and scales the height: 50 gives 1.5, -50 gives 0.5, and anything
        // under -80 stays at 0.2.
        return Math.max(0.2f, 1 + ratio / 100f);
    }

    @Override
    public float getObjectWidth() {
        // Called only so that bounds gets built.
        getPath();
        return bounds.width();
    }

    @Override
    public float getObjectHeight() {
        getPath();
        return bounds.height() * getStretch();
    }

    @Override
    protected void onDrawObject(Canvas canvas) {
        Path baseline = getPath();
        TextPaint paint = getPaint();
        // The drawing paint needs the same setup as the raw paint the path was measured with, or
        // the text would not match the path length.
        setupPaint(paint);
        // Stretches only vertically, by the same factor getObjectHeight reports.
        canvas.scale(1, getStretch());
        canvas.drawTextOnPath(text, baseline, 0, 0, paint);
    }
}
