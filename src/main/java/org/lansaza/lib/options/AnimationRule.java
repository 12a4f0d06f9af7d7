/*
 * Turns the home screen scroll position into an animation amount for one screen. The rule chooses
 * which side of that screen the animation reacts to.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.KContext;
import org.lansaza.lib.utils.MathUtils;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Part of the home screen scroll an animation runs on
 */
public enum AnimationRule implements OptionLabel {
    CENTER,
    LEFT,
    RIGHT;

    /** Signed distance, in screens, between the scroll position and the given screen. */
    private static float getDistance(int screen, KContext.RenderState state, boolean vertical) {
        // Offset times screen count gives the scroll position in screens. For example, 0.5 times 4
        // is 2, so screen 1 is at distance 1.
        return vertical
                ? state.getYOffset() * state.getYScreens() - screen
                : state.getXOffset() * state.getXScreens() - screen;
    }

    /**
     * LEFT runs only while the position is before the screen, RIGHT only after it, CENTER on both
     * sides.
     */
    public boolean isActive(int screen, KContext.RenderState state, boolean vertical) {
        float distance = getDistance(screen, state, vertical);
        return this == CENTER || (this == LEFT ? distance <= 0 : distance >= 0);
    }

    /**
     * 100 at the screen itself, falling by speed percent per screen scrolled away, down to 0;
     * negative before the screen unless absolute. Outside its side the rule gives 100.
     */
    public float getAmount(int screen, KContext.RenderState state, float speed, boolean absolute, boolean vertical) {
        if (!isActive(screen, state, vertical)) {
            return 100f;
        }
        float distance = getDistance(screen, state, vertical);
        // Example with speed 100: a distance of -0.4 gives 100 - 40 = 60, which is returned as -60
        // unless absolute is set. A distance of 1 or more gives 0.
        float amount = MathUtils.clamp(0f, 100f, 100f - Math.abs(distance) * speed);
        return absolute || distance >= 0 ? amount : -amount;
    }
}
