/*
 * Collects one frame's animation effect on a view. Each geometric step is post-concatenated onto
 * one matrix, so it applies after the earlier ones. Opacity and saturation are percentages that
 * each step multiplies down. TouchParentView resets it, lets the animations add their steps, and
 * reads the matrix, getAlpha and getColorFilter when drawing.
 */
package org.lansaza.lib.render.view;

import android.graphics.Camera;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;

import androidx.annotation.Nullable;

import org.lansaza.lib.options.AnimationFilter;

/**
 * What the animations of a module do to its view in one frame: a transformation matrix in the
 * parent's coordinates, an opacity and a color filter, both in percent. The animations add their
 * steps in turn.
 */
public class ViewTransform {

    private final Matrix matrix = new Matrix();
    /**
     * Only used inside rotate3D, where save and restore leave it unrotated between calls.
     */
    private final Camera camera = new Camera();
    private float alpha = 100;
    private float saturation = 100;

    public void reset() {
        matrix.reset();
        alpha = 100;
        saturation = 100;
    }

    public void translate(float dx, float dy) {
        matrix.postTranslate(dx, dy);
    }

    public void rotate(float degrees, int px, int py) {
        matrix.postRotate(degrees, px, py);
    }

    /**
     * Turns in 3D around the axes through px, py
     */
    public void rotate3D(float x, float y, float z, int px, int py) {
        Matrix turn = new Matrix();
        camera.save();
        camera.rotateX(x);
        camera.rotateY(y);
        camera.rotateZ(z);
        camera.getMatrix(turn);
        camera.restore();
        // The camera turns around 0,0, so moving px, py there first and back afterwards turns
        // around the pivot.
        turn.preTranslate(-px, -py);
        turn.postTranslate(px, py);
        matrix.postConcat(turn);
    }

    public void scale(float sx, float sy, int px, int py) {
        matrix.postScale(sx, sy, px, py);
    }

    /**
     * @param alpha opacity in percent, applied on top of the current one
     */
    public void setAlpha(float alpha) {
        // Multiplies rather than replaces: 50 then 50 gives 25, and inputs outside 0..100 are
        // clamped.
        this.alpha = this.alpha * Math.max(0, Math.min(100, alpha)) / 100f;
    }

    /**
     * @param amount how much of the colors stay, in percent
     */
    public void applyFilter(AnimationFilter filter, float amount) {
        // Only DESATURATE changes anything; other filters are ignored.
        if (filter == AnimationFilter.DESATURATE) {
            saturation = saturation * Math.max(0, Math.min(100, amount)) / 100f;
        }
    }

    public Matrix getMatrix() {
        return matrix;
    }

    /**
     * @return the opacity, 0 to 1
     */
    public float getAlpha() {
        return alpha / 100f;
    }

    @Nullable
    public ColorFilter getColorFilter() {
        if (saturation >= 100) {
            return null;
        }
        ColorMatrix colors = new ColorMatrix();
        // Builds a new filter on each call; saturation 0 gives grey.
        colors.setSaturation(saturation / 100f);
        return new ColorMatrixColorFilter(colors);
    }

    public boolean isIdentity() {
        return matrix.isIdentity() && alpha >= 100 && saturation >= 100;
    }
}
