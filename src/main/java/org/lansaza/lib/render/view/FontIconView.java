/*
 * Looks the glyph up by name in the icon font on each draw and draws its code point centered in a
 * square whose side is the icon size. An unknown name, or a font without a typeface, draws
 * nothing. Only the size affects the object's measurements, so only setIconSize calls
 * invalidateObject.
 */
package org.lansaza.lib.render.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import androidx.annotation.Nullable;

import org.lansaza.lib.KContext;
import org.lansaza.lib.icons.IconFont;
import org.lansaza.lib.icons.IconInfo;

/**
 * Draws one glyph of an icon font in a square of the icon size.
 */
public class FontIconView extends PaintView {

    /**
     * Never null, because setIconFont replaces null with EMPTY.
     */
    private IconFont iconFont = IconFont.EMPTY;
    private String iconName = "";
    private float iconSize = 20;

    public FontIconView(KContext kContext, boolean onRoot) {
        super(kContext, onRoot);
    }

    public void setIconFont(@Nullable IconFont font) {
        this.iconFont = font != null ? font : IconFont.EMPTY;
        invalidate();
    }

    public void setIcon(@Nullable String name) {
        this.iconName = name != null ? name : "";
        invalidate();
    }

    public void setIconSize(float size) {
        this.iconSize = size;
        invalidateObject();
    }

    @Override
    public float getObjectWidth() {
        return iconSize;
    }

    @Override
    public float getObjectHeight() {
        return iconSize;
    }

    @Override
    protected void onDrawObject(Canvas canvas) {
        IconInfo icon = iconFont.getIcon(iconName);
        if (icon == null || iconFont.getTypeface() == null) {
            return;
        }
        TextPaint paint = getPaint();
        paint.setTypeface(iconFont.getTypeface());
        paint.setTextSize(iconSize);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Puts the midpoint between ascent and descent at the center of the square: at size 20
        // with ascent -18 and descent 5, the baseline is 10 + 6.5 = 16.5.
        float baseline = iconSize / 2f - (metrics.ascent + metrics.descent) / 2f;
        // toChars yields a surrogate pair for code points above the Basic Multilingual Plane, so
        // such icons still draw as one glyph.
        canvas.drawText(new String(Character.toChars(icon.getCode())), iconSize / 2f, baseline, paint);
        // Puts the paint back to the default left alignment after drawing.
        paint.setTextAlign(Paint.Align.LEFT);
    }
}
