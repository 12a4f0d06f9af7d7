package com.mattyork.colours;

import android.graphics.Color;

/**
 * Stand-in for the "Colours" Android library's Colour class, which is not served here: only the
 * members the app calls, written from their use.
 */
public class Colour {

    public enum ColorScheme {
        ColorSchemeAnalagous,
        ColorSchemeMonochromatic,
        ColorSchemeTriad,
        ColorSchemeComplementary
    }

    /**
     * Four colours that go with the given one (its alpha kept): its neighbours on the colour wheel
     * (analogous), lighter and darker shades (monochromatic), the hues a third of the wheel away
     * (triad), or its complement and the complement's neighbours (complementary).
     */
    public static int[] colorSchemeOfType(int color, ColorScheme type) {
        float[][] turns;
        switch (type) {
            case ColorSchemeAnalagous:
                turns = new float[][]{{-30, 1, 1}, {-15, 1, 1}, {15, 1, 1}, {30, 1, 1}};
                break;
            case ColorSchemeMonochromatic:
                turns = new float[][]{{0, 1, 0.4f}, {0, 1, 0.7f}, {0, 0.6f, 1}, {0, 0.3f, 1}};
                break;
            case ColorSchemeTriad:
                turns = new float[][]{{120, 1, 1}, {120, 1, 0.7f}, {240, 1, 1}, {240, 1, 0.7f}};
                break;
            default:
                turns = new float[][]{{180, 1, 1}, {180, 1, 0.7f}, {150, 1, 1}, {210, 1, 1}};
                break;
        }
        int[] colors = new int[turns.length];
        for (int i = 0; i < turns.length; i++) {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            hsv[0] = (hsv[0] + turns[i][0] + 360) % 360;
            hsv[1] *= turns[i][1];
            hsv[2] = turns[i][2] < 1 ? hsv[2] * turns[i][2] : hsv[2];
            colors[i] = Color.HSVToColor(Color.alpha(color), hsv);
        }
        return colors;
    }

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
