package net.margaritov.preference.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the colour picker library's ColorPickerView, which no registry serves: only the
 * members the app calls, written from their use. It draws the hue (left to right) against the
 * brightness (top to bottom) at full saturation, with an alpha bar at the bottom when shown; a
 * touch picks the colour under it.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private static final float ALPHA_BAR = 0.15f;
    private final Paint paint = new Paint();
    private final float[] hsv = {0f, 0f, 1f};
    private int alpha = 0xFF;
    private boolean alphaSliderVisible;
    private OnColorChangedListener listener;

    public ColorPickerView(Context context) {
        super(context);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    public void setColor(int color) {
        setColor(color, false);
    }

    /**
     * @param callback whether the listener hears of the new colour
     */
    public void setColor(int color, boolean callback) {
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        invalidate();
        if (callback && listener != null) {
            listener.onColorChanged(getColor());
        }
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaSliderVisible = visible;
        invalidate();
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    private float pickHeight() {
        return alphaSliderVisible ? getHeight() * (1 - ALPHA_BAR) : getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int step = 8;
        float[] cell = {0f, 1f, 1f};
        for (int x = 0; x < getWidth(); x += step) {
            for (int y = 0; y < pickHeight(); y += step) {
                cell[0] = 360f * x / getWidth();
                cell[2] = 1f - y / pickHeight();
                paint.setColor(Color.HSVToColor(cell));
                canvas.drawRect(x, y, x + step, y + step, paint);
            }
        }
        if (alphaSliderVisible) {
            for (int x = 0; x < getWidth(); x += step) {
                paint.setColor(Color.HSVToColor(255 * x / Math.max(1, getWidth()), hsv));
                canvas.drawRect(x, pickHeight(), x + step, getHeight(), paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = Math.max(0, Math.min(event.getX(), getWidth()));
        float y = Math.max(0, Math.min(event.getY(), getHeight()));
        if (y > pickHeight()) {
            alpha = Math.round(255 * x / Math.max(1, getWidth()));
        } else {
            hsv[0] = Math.min(359.9f, 360f * x / Math.max(1, getWidth()));
            // A touch always resets saturation to full, so no pale colour can be picked, though
            // one set by setColor keeps its own; the library's picker has a saturation-value
            // square beside a separate hue bar.
            hsv[1] = 1f;
            hsv[2] = 1f - y / Math.max(1, pickHeight());
        }
        invalidate();
        if (listener != null) {
            listener.onColorChanged(getColor());
        }
        return true;
    }
}
