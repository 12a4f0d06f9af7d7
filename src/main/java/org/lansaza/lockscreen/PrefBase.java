/*
 * Draws a red disc with a white ring centred in the view, and keeps an icon size converted from dp
 * to whole pixels. Drawing uses only the view's actual width and height, not the stored icon size.
 */
package org.lansaza.lockscreen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The emergency unlock icon: a plain red disc with a white ring, drawn at the icon size.
 */
class PrefBase extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int iconSize;

    PrefBase(Context context) {
        super(context);
    }

    void setIconSizeDp(int sizeDp) {
        // Converts dp to pixels with the screen density and rounds: 48 dp at density 2.75 gives
        // 132 px. requestLayout then asks for a new layout pass.
        iconSize = Math.round(sizeDp * getResources().getDisplayMetrics().density);
        requestLayout();
    }

    int getIconSize() {
        return iconSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both circles use 80% of half the smaller side, so the white stroke sits centred on the
        // disc's edge: a 100×60 view gives radius 30, circle 24 and stroke 3.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius * 0.8f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius * 0.1f);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius * 0.8f, paint);
    }
}
