/*
 * Base view for leaf modules. Subclasses supply the object size and an optional margin and draw
 * from the origin; RenderView measures and places the result. onMeasure passes the object size
 * plus twice the margin to RotationHelper.getBounds and then adds the paddings. onDraw applies the
 * rotation, then translates so that the object is centred and raised by the rotation radius.
 * invalidateObject is used for changes that alter size.
 */
package org.lansaza.lib.render.view;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import org.lansaza.lib.KContext;
import org.lansaza.lib.options.Rotate;

/**
 * The view of a leaf module. It draws one object of {@link #getObjectWidth()} x
 * {@link #getObjectHeight()} centred in the view and turned by its {@link RotationHelper}, and
 * is as large as the turned object plus its paddings.
 */
public abstract class RenderView extends View implements RotatableView, TimeQueueView {

    private final KContext kContext;
    private final boolean onRoot;
    private final RotationHelper rotationHelper;
    private final RectF bounds = new RectF();

    public RenderView(KContext kContext, boolean onRoot) {
        super(kContext.getAndroidContext());
        this.kContext = kContext;
        this.onRoot = onRoot;
        this.rotationHelper = new RotationHelper(kContext, this);
    }

    protected KContext getKContext() {
        return kContext;
    }

    protected boolean isOnRoot() {
        return onRoot;
    }

    public abstract float getObjectWidth();

    public abstract float getObjectHeight();

    /**
     * Draws the object with its top left corner at 0, 0
     */
    protected abstract void onDrawObject(Canvas canvas);

    /**
     * @return room the object needs on each side beyond its size, such as a shadow
     */
    protected float getObjectMargin() {
        return 0;
    }

    @Override
    public RotationHelper getRotationHelper() {
        return rotationHelper;
    }

    public Rotate getRotationMode() {
        return rotationHelper.getMode();
    }

    public void setRotateMode(Rotate mode) {
        rotationHelper.setMode(mode);
        invalidateObject();
    }

    public void setRotateOffset(float offset) {
        // The view is measured again only when the helper reports that the value changed.
        if (rotationHelper.setOffset(offset)) {
            invalidateObject();
        }
    }

    public void setRotateRadius(float radius) {
        if (rotationHelper.setRadius(radius)) {
            invalidateObject();
        }
    }

    /**
     * The object changed its size or look: measures and draws again
     */
    protected void invalidateObject() {
        requestLayout();
        invalidate();
    }

    /**
     * A smooth clock rotation keeps moving, only children of the root get one
     */
    @Override
    public boolean isTimeQueueActive() {
        return onRoot && rotationHelper.isAnimated();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The margin applies on both sides: a 100 x 20 object with margin 5 is bounded as 110 x 30
        // before rotation.
        float margin = 2 * getObjectMargin();
        rotationHelper.getBounds(getObjectWidth() + margin, getObjectHeight() + margin, bounds);
        int width = (int) Math.ceil(bounds.width()) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(bounds.height()) + getPaddingTop() + getPaddingBottom();
        // resolveSize lets the parent's measure spec cap or fix the size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        rotationHelper.apply(canvas);
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // Raising the object by the radius puts its centre that far above the view centre, like a
        // clock hand.
        canvas.translate(cx - getObjectWidth() / 2f, cy - getObjectHeight() / 2f - rotationHelper.getRadius());
        onDrawObject(canvas);
        canvas.restore();
    }
}
