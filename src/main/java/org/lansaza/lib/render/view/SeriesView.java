/*
 * Lays out a list of strings either side by side in a row or evenly spaced on a circle, and draws
 * each one centered on its own point, with the item at index current enlarged by getGrowth. Sizing
 * and drawing share the same helpers. getTextPaint sets the typeface and grown text size for an
 * index, and getSlot measures a row slot with it. Both getObjectWidth and onDrawObject walk the
 * items with getSlot and getGap, so the drawn row matches the reported width. Setters that change
 * these measures call invalidateObject, while alignment and rotation, which no size reads, only
 * call invalidate.
 */
package org.lansaza.lib.render.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.List;

import androidx.annotation.Nullable;

import org.lansaza.lib.KContext;
import org.lansaza.lib.ModuleResource;
import org.lansaza.lib.options.GrowMode;
import org.lansaza.lib.options.ProgressStyle;
import org.lansaza.lib.options.SeriesSpacingMode;
import org.lansaza.lib.options.TextAlign;

/**
 * Draws a series of texts (hours, days, ...) in a row or around a circle, the current one grown.
 */
public class SeriesView extends PaintView {

    /**
     * Kept as the caller's list, not a copy.
     */
    private List<String> values = new ArrayList<>();
    private int current = 0;
    private ProgressStyle seriesStyle = ProgressStyle.FLAT;
    private SeriesSpacingMode spacingMode = SeriesSpacingMode.FIXED;
    /**
     * The fixed slot width in a row when spacingMode has a size, and the circle's diameter in
     * CIRCLE style.
     */
    private float itemSize = 20;
    private float spacing = 0;
    private float textSize = 20;
    private Typeface typeface = Typeface.DEFAULT;
    private TextAlign textAlign = TextAlign.CENTER;
    private GrowMode growMode = GrowMode.CURRENT;
    /**
     * In percent; negative values count as 0 wherever it is read.
     */
    private float growAmount = 0;
    private float itemRotation = 0;

    public SeriesView(KContext kContext, boolean onRoot) {
        super(kContext, onRoot);
    }

    public void setValues(List<String> values, int current) {
        this.values = values;
        this.current = current;
        invalidateObject();
    }

    public void setSeriesStyle(ProgressStyle style) {
        this.seriesStyle = style;
        invalidateObject();
    }

    public void setSpacingMode(SeriesSpacingMode mode) {
        this.spacingMode = mode;
        invalidateObject();
    }

    public void setItemSize(float size) {
        this.itemSize = size;
        invalidateObject();
    }

    public void setSpacing(float spacing) {
        this.spacing = spacing;
        invalidateObject();
    }

    public void setTextSize(float size) {
        this.textSize = size;
        invalidateObject();
    }

    public void setTypeface(@Nullable ModuleResource font) {
        this.typeface = loadTypeface(font);
        invalidateObject();
    }

    public void setTextAlign(TextAlign align) {
        this.textAlign = align;
        invalidate();
    }

    public void setGrowMode(GrowMode mode) {
        this.growMode = mode;
        invalidateObject();
    }

    /**
     * @param grow how much the current item grows, in percent
     */
    public void setGrowAmount(float grow) {
        this.growAmount = grow;
        invalidateObject();
    }

    public void setItemRotation(float rotation) {
        this.itemRotation = rotation;
        invalidate();
    }

    /**
     * Current grows in full; PROGRESSIVE also grows the items before it, less the further they are
     */
    private float getGrowth(int index) {
        float grow = Math.max(0, growAmount) / 100f;
        if (index == current) {
            return 1 + grow;
        } else if (growMode == GrowMode.PROGRESSIVE && index < current && current > 0) {
            // Example: growAmount 50, current 3 and index 1 give 1 + 0.5 * 2 / 4 = 1.25, while
            // index 3 gets 1.5 and any index after it stays at 1.
            return 1 + grow * (index + 1) / (current + 1);
        }
        return 1;
    }

    private TextPaint getTextPaint(TextPaint paint, int index) {
        paint.setTypeface(typeface);
        // The text size is never below 1, even with a zero or negative textSize.
        paint.setTextSize(Math.max(1, textSize * getGrowth(index)));
        return paint;
    }

    /**
     * Width of the slot of each item in a row: its text, or the item size
     */
    private float getSlot(int index) {
        if (!spacingMode.hasSize()) {
            // Without a fixed size the slot is exactly the grown text width, so the current item
            // widens the row.
            return getTextPaint(getRawPaint(), index).measureText(values.get(index));
        }
        return itemSize;
    }

    private float getGap() {
        return spacingMode.hasSpacing() ? spacing : 0;
    }

    @Override
    public float getObjectWidth() {
        if (seriesStyle == ProgressStyle.CIRCLE) {
            // The circle of diameter itemSize plus room for the grown text on each side: itemSize
            // 100, textSize 20 and growAmount 50 give 100 + 2 * 30 = 160.
            return itemSize + 2 * textSize * (1 + Math.max(0, growAmount) / 100f);
        }
        float width = 0;
        for (int i = 0; i < values.size(); i++) {
            // Gaps go only between items, so three 20-wide slots with spacing 5 give 70.
            width += getSlot(i) + (i > 0 ? getGap() : 0);
        }
        // An empty list still reports a width of 1.
        return Math.max(1, width);
    }

    @Override
    public float getObjectHeight() {
        if (seriesStyle == ProgressStyle.CIRCLE) {
            return getObjectWidth();
        }
        // The row height is the grown text size with 20 percent extra: textSize 20 and growAmount
        // 50 give 36.
        return textSize * (1 + Math.max(0, growAmount) / 100f) * 1.2f;
    }

    @Override
    protected void onDrawObject(Canvas canvas) {
        TextPaint paint = getPaint();
        float x = 0;
        for (int i = 0; i < values.size(); i++) {
            getTextPaint(paint, i);
            // The paint is centered so that cx, cy is the middle of the text rather than its left
            // end.
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float cx;
            float cy;
            if (seriesStyle == ProgressStyle.CIRCLE) {
                // Starts at the top (-90 degrees) and, with y growing downward, goes clockwise;
                // with four items, index 1 sits at the right.
                double angle = Math.toRadians(360.0 * i / values.size() - 90);
                float radius = itemSize / 2f;
                cx = getObjectWidth() / 2f + (float) (radius * Math.cos(angle));
                cy = getObjectHeight() / 2f + (float) (radius * Math.sin(angle));
            } else {
                float slot = getSlot(i);
                float textWidth = paint.measureText(values.get(i));
                cx = x + slot / 2f;
                if (textAlign == TextAlign.LEFT) {
                    cx = x + textWidth / 2f;
                } else if (textAlign == TextAlign.RIGHT) {
                    // LEFT puts the text's left edge at the slot start and RIGHT puts its right
                    // edge at the slot end; text wider than a fixed slot spills over.
                    cx = x + slot - textWidth / 2f;
                }
                cy = getObjectHeight() / 2f;
                // Advances by the same slot and gap sums that getObjectWidth adds up.
                x += slot + getGap();
            }
            canvas.save();
            canvas.rotate(itemRotation, cx, cy);
            // Ascent is negative, so subtracting half of ascent plus descent moves the baseline
            // down until the glyphs are centered vertically on cy.
            canvas.drawText(values.get(i), cx, cy - (metrics.ascent + metrics.descent) / 2f, paint);
            canvas.restore();
        }
        // Puts the paint back to LEFT after the loop set it to CENTER.
        paint.setTextAlign(Paint.Align.LEFT);
    }
}
