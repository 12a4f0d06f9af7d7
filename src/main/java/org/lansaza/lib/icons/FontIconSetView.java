/*
 * Custom view that draws glyphs from an icon font as text, one per square cell. The setters change
 * the paint or the chosen icon and then redraw; setColumns triggers a new layout instead, because
 * the height depends on it. With no icon set nothing is drawn.
 */
package org.lansaza.lib.icons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of square cells showing glyphs of an icon font: the chosen icon alone, or the first
 * icons of the set, one a cell.
 */
public class FontIconSetView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    @Nullable
    private IconFont iconSet;
    @Nullable
    private IconInfo icon;
    /**
     * Never below 1; it gives the number of cells and the width-to-height ratio.
     */
    private int columns = 1;

    public FontIconSetView(Context context) {
        this(context, null);
    }

    public FontIconSetView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setIconSet(@Nullable IconFont iconSet) {
        this.iconSet = iconSet;
        // A null set resets the paint to the default typeface.
        paint.setTypeface(iconSet != null ? iconSet.getTypeface() : null);
        invalidate();
    }

    public void setIcon(@Nullable IconInfo icon) {
        this.icon = icon;
        invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setColumns(int columns) {
        // Clamping to 1 keeps onMeasure and onDraw from dividing by zero.
        this.columns = Math.max(1, columns);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is the width divided by columns, so cells are square: 600 px wide with 4 columns
        // gives 150 px tall. Only the size of the width spec is used, whatever its mode.
        setMeasuredDimension(width, width / columns);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (iconSet == null) {
            return;
        }
        List<IconInfo> shown = new ArrayList<>();
        // A chosen icon fills only the first cell; otherwise the set's first icons, in its order,
        // up to columns of them.
        if (icon != null) {
            shown.add(icon);
        } else {
            for (IconInfo info : iconSet.getIcons()) {
                if (shown.size() == columns) {
                    break;
                }
                shown.add(info);
            }
        }
        float cell = (float) getWidth() / columns;
        // Glyphs take 70% of the cell, so a 150 px cell gets 105 px text.
        paint.setTextSize(cell * 0.7f);
        // ascent is negative, so this baseline centres the span from ascent to descent vertically
        // in the cell.
        float baseline = (cell - paint.ascent() - paint.descent()) / 2f;
        for (int i = 0; i < shown.size(); i++) {
            // toChars also handles code points beyond 16 bits; x is the cell's centre, because the
            // paint centres text.
            canvas.drawText(new String(Character.toChars(shown.get(i).getCode())), cell * i + cell / 2f, baseline, paint);
        }
    }
}
