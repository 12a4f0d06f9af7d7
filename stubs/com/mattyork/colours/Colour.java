package com.mattyork.colours;

import android.graphics.Color;

/**
 * Stand-in for the "Colours" Android library's Colour class, which is not served here: only the
 * member the app calls, written from its use.
 */
public class Colour {

    /**
     * The colour across the colour wheel: the hue turned by 180 degrees, with the same saturation,
     * brightness and alpha, so red gives cyan.
     */
    public static int complementaryColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[0] = (hsv[0] + 180) % 360;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
