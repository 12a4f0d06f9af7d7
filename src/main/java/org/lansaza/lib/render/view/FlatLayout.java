/*
 * Measures itself as the largest child plus its margins and padding, then places each child on its
 * own using the gravity in lp.a. Drawing goes through the children in index order, so later
 * children cover earlier ones. A PaintView with CLIP_NEXT is drawn into a layer together with the
 * next child, which is composited onto it with SRC_IN. Layout params are always this class's
 * LayoutParams, which is why the margin casts in measure and layout hold.
 */
package org.lansaza.lib.render.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import org.lansaza.lib.options.MaskFilter;

/**
 * A layer's view: every child is placed on its own by its gravity, with its margins as the
 * offset from the anchored side, and the children overlap in order. Children may draw outside
 * their bounds (turned layers), and a child masked with {@link MaskFilter#CLIP_NEXT} shows the
 * next child only where it paints.
 */
public class FlatLayout extends ViewGroup {

    /**
     * SRC_IN keeps the source only where the destination already has alpha, and only up to that
     * alpha.
     */
    private final Paint clipPaint = new Paint();

    public FlatLayout(Context context) {
        super(context);
        // Lets children such as turned layers paint past their own bounds.
        setClipChildren(false);
        // Clears the flag that ViewGroup sets by default to skip its own drawing.
        setWillNotDraw(false);
        clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // No used space is passed, so every child may take the whole spec; the children
            // overlap rather than stack.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            // The widest footprint wins: a 100-wide child with a left margin of 20 and an 80-wide
            // child with no margins give 120.
            width = Math.max(width, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            height = Math.max(height, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        // resolveSize keeps the result within an exact or at-most spec.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int innerWidth = r - l - getPaddingLeft() - getPaddingRight();
        int innerHeight = b - t - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int x;
            int y;
            // Horizontal gravity is made absolute first so START and END follow the layout
            // direction; vertical gravity needs no such step.
            switch (Gravity.getAbsoluteGravity(lp.a, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) {
                case Gravity.RIGHT:
                    // Right edge minus the right margin: inner width 200, child 50 and margin 10
                    // give the padding plus 140.
                    x = getPaddingLeft() + innerWidth - w - lp.rightMargin;
                    break;
                case Gravity.CENTER_HORIZONTAL:
                    // Centered, then shifted by the left margin minus the right margin: inner
                    // width 200, child 50 and left margin 10 give the padding plus 85.
                    x = getPaddingLeft() + (innerWidth - w) / 2 + lp.leftMargin - lp.rightMargin;
                    break;
                default:
                    // LEFT, or no horizontal gravity at all, anchors the child at the left padding
                    // plus its left margin.
                    x = getPaddingLeft() + lp.leftMargin;
            }
            switch (lp.a & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.BOTTOM:
                    y = getPaddingTop() + innerHeight - h - lp.bottomMargin;
                    break;
                case Gravity.CENTER_VERTICAL:
                    // Follows the same rule as the horizontal center: the top margin pushes down
                    // and the bottom margin pushes up.
                    y = getPaddingTop() + (innerHeight - h) / 2 + lp.topMargin - lp.bottomMargin;
                    break;
                default:
                    y = getPaddingTop() + lp.topMargin;
            }
            child.layout(x, y, x + w, y + h);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Using one drawing time for all children keeps their animations in step.
        long time = getDrawingTime();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!isDrawn(child)) {
                continue;
            }
            // The mask applies only when a next child exists; a CLIP_NEXT child in last place is
            // drawn as usual.
            if (child instanceof PaintView && ((PaintView) child).getMaskFilter() == MaskFilter.CLIP_NEXT
                    && i + 1 < getChildCount()) {
                int count = canvas.saveLayer(null, null);
                drawChild(canvas, child, time);
                // This second layer holds the next child. On restore it is composited with SRC_IN
                // onto the mask, so the pair shows the next child only where the mask painted, and
                // the mask itself does not show.
                canvas.saveLayer(null, clipPaint);
                // Advancing i here keeps the loop from drawing the masked child a second time.
                View next = getChildAt(++i);
                // If the next child is hidden, the empty layer still composites with SRC_IN, which
                // clears the mask too, so neither child shows.
                if (isDrawn(next)) {
                    drawChild(canvas, next, time);
                }
                // Restores both layers at once, from the inner one outward.
                canvas.restoreToCount(count);
            } else {
                drawChild(canvas, child, time);
            }
        }
    }

    private static boolean isDrawn(View child) {
        // A child that is not visible still draws while an animation is attached to it, for
        // example one that is fading out.
        return child.getVisibility() == VISIBLE || child.getAnimation() != null;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Keeps the margins when the source carries them.
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    /**
     * Layout params with the gravity the child is anchored by
     */
    public static class LayoutParams extends MarginLayoutParams {

        /**
         * The gravity, {@link Gravity#TOP} | {@link Gravity#LEFT} by default
         */
        public int a = Gravity.TOP | Gravity.LEFT;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(int width, int height, int gravity) {
            super(width, height);
            this.a = gravity;
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }
    }
}
