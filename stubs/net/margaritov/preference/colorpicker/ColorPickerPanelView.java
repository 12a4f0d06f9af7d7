package net.margaritov.preference.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the colour picker library's ColorPickerPanelView, which no registry serves: a
 * panel filled with one colour (the members the app calls).
 */
public class ColorPickerPanelView extends View {

    private int color = 0xFF000000;

    public ColorPickerPanelView(Context context) {
        super(context);
    }

    public ColorPickerPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only fills the view, whereas the library's panel also draws a border and an alpha
        // checkerboard.
        canvas.drawColor(color);
    }
}
