/*
 * Resolves an anchor choice into a pixel point of a view. The point is relative to the view, or
 * shifted by the view's position when absolute is set.
 */
package org.lansaza.lib.options;

import android.graphics.Point;
import android.view.View;

import org.lansaza.lib.KContext;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Point an animation scales, rotates or flips around
 */
public enum AnimationAnchor implements OptionLabel {
    MODULE_CENTER,
    MODULE_LEFT,
    MODULE_RIGHT,
    MODULE_TOP,
    MODULE_BOTTOM,
    SCREEN_CENTER;

    /**
     * Writes the anchor into out, in the view's own coordinates, or in the screen's when absolute.
     */
    public void getAnchor(KContext.RenderState state, View view, Point out, boolean absolute) {
        // Integer halves truncate, so a 101 px wide view gets 50 as its center x.
        int w = view.getWidth();
        int h = view.getHeight();
        switch (this) {
            case MODULE_LEFT:
                out.set(0, h / 2);
                break;
            case MODULE_RIGHT:
                out.set(w, h / 2);
                break;
            case MODULE_TOP:
                out.set(w / 2, 0);
                break;
            case MODULE_BOTTOM:
                out.set(w / 2, h);
                break;
            case SCREEN_CENTER:
                // Subtracting the view's position puts the screen center in view coordinates, so
                // the absolute step below turns it back into exactly half the screen size.
                out.set(state.getScreenWidth() / 2 - (int) view.getX(), state.getScreenHeight() / 2 - (int) view.getY());
                break;
            default:
                out.set(w / 2, h / 2);
        }
        if (absolute) {
            out.offset((int) view.getX(), (int) view.getY());
        }
    }
}
