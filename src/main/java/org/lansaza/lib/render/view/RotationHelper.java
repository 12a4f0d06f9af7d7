/*
 * Holds the mode, offset and radius that set how one view is rotated. RenderView calls getBounds
 * from onMeasure, and calls apply and getRadius from onDraw. The Rotate mode computes the angle
 * from kContext and the offset. Setters report whether the value changed so callers can skip a new
 * layout, and the update methods pass flags to the mode and redraw the view when it needs it.
 */
package org.lansaza.lib.render.view;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;

import org.lansaza.lib.FeatureFlags;
import org.lansaza.lib.KContext;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.options.Rotate;

/**
 * Rotation of one view: a {@link Rotate} mode, its offset in degrees and a radius, the distance
 * the drawn object keeps from the centre it turns around (a clock hand).
 */
public class RotationHelper {

    private final KContext kContext;
    private final View view;
    private Rotate mode = Rotate.NONE;
    private float offset = 0;
    private float radius = 0;

    public RotationHelper(KContext kContext, View view) {
        this.kContext = kContext;
        this.view = view;
    }

    public Rotate getMode() {
        return mode;
    }

    public float getRadius() {
        // The radius counts only for 2D rotation modes; flips and NONE ignore it.
        return mode.is2DRotation() ? radius : 0;
    }

    /**
     * @return true if the mode changed
     */
    public boolean setMode(Rotate mode) {
        boolean changed = this.mode != mode;
        // Leaving a flip resets the view's rotation and scale so the next mode does not start from
        // a turned or scaled view.
        if (changed && this.mode.isFlip()) {
            // A flip turns the view itself; the other modes turn the canvas
            view.setRotationX(0);
            view.setRotationY(0);
            view.setScaleX(1);
            view.setScaleY(1);
        }
        this.mode = mode;
        return changed;
    }

    public boolean setOffset(float offset) {
        boolean changed = this.offset != offset;
        this.offset = offset;
        return changed;
    }

    public boolean setRadius(float radius) {
        boolean changed = this.radius != radius;
        this.radius = radius;
        return changed;
    }

    /**
     * @return the current angle in degrees (0 for flips)
     */
    public float getRotation() {
        return mode.getRotation(kContext, offset);
    }

    /**
     * Turns the canvas around the view centre, or the view itself for flips
     */
    public void apply(Canvas canvas) {
        mode.apply(canvas, view, kContext, offset);
    }

    /**
     * Size the view needs to show an object of width x height turned by this rotation around the
     * view centre. Clock modes keep moving, so they get the whole circle the object can sweep and
     * the layout stays still.
     */
    public void getBounds(float width, float height, RectF out) {
        float r = getRadius();
        // With no turn, no radius and no clock mode, the bounds are just the object size.
        if (!mode.is2DRotation() || (getRotation() == 0 && r == 0 && !mode.isClockRotation())) {
            out.set(0, 0, width, height);
        } else if (mode.isClockRotation()) {
            // The circle swept by the object's far corner: radius 30 with a 40 x 30 object gives a
            // hypot of 50, half of which is 25, so side = 2 × (30 + 25) = 110.
            float side = 2 * (Math.abs(r) + (float) Math.hypot(width, height) / 2f);
            out.set(0, 0, side, side);
        } else {
            // The object is placed around the origin and raised by r, then rotated. Doubling the
            // largest extent keeps the result centred, so 40 x 20 at 90 degrees with r 0 becomes
            // 20 x 40.
            RectF turned = new RectF(-width / 2f, -height / 2f - r, width / 2f, height / 2f - r);
            Matrix matrix = new Matrix();
            matrix.setRotate(getRotation());
            matrix.mapRect(turned);
            float w = 2 * Math.max(Math.abs(turned.left), Math.abs(turned.right));
            float h = 2 * Math.max(Math.abs(turned.top), Math.abs(turned.bottom));
            out.set(0, 0, w, h);
        }
    }

    /**
     * Maps a rect of the view to the area the turned content covers: for a {@link RenderView}
     * its object, placed at the radius from the rect centre and turned around it
     */
    public void mapRect(RectF rect) {
        if (!mode.is2DRotation()) {
            return;
        }
        float cx = rect.centerX();
        float cy = rect.centerY();
        // For views that are not a RenderView, the rect itself is turned around its centre.
        if (view instanceof RenderView) {
            float w = ((RenderView) view).getObjectWidth() / 2f;
            float h = ((RenderView) view).getObjectHeight() / 2f;
            rect.set(cx - w, cy - h - getRadius(), cx + w, cy + h - getRadius());
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(getRotation(), cx, cy);
        matrix.mapRect(rect);
    }

    public void fillUsedFlags(UpdateFlags updateFlags, FeatureFlags featureFlags) {
        mode.getFlags(updateFlags, featureFlags);
    }

    public boolean needsUpdate(UpdateFlags flags) {
        return mode.needsUpdate(flags);
    }

    /**
     * Redraws the view when the flags move its rotation
     *
     * @return true if the view needs a redraw
     */
    public boolean onUpdate(UpdateFlags flags) {
        // Returns false without redrawing when the flags do not touch this mode.
        if (needsUpdate(flags)) {
            view.invalidate();
            return true;
        }
        return false;
    }

    public boolean isAnimated() {
        return mode.isAnimated();
    }
}
