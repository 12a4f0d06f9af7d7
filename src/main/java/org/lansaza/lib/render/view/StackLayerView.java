/*
 * Lays its children out as a LinearLayout, where the gap between neighbours is a transparent
 * divider drawable sized to the margin. setStacking maps each option to an orientation and a
 * gravity. setMargin resizes the divider and sets it again so the layout picks up the new size.
 */
package org.lansaza.lib.render.view;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;

import org.lansaza.lib.KContext;
import org.lansaza.lib.options.LayerStacking;

/**
 * A layer that stacks its children in a column or a row, a margin apart.
 */
public class StackLayerView extends LinearLayout {

    private final GradientDrawable spacer = new GradientDrawable();

    public StackLayerView(KContext kContext) {
        super(kContext.getAndroidContext());
        // Children are not clipped to their own bounds.
        setClipChildren(false);
        spacer.setColor(0);
        setDividerDrawable(spacer);
        // Dividers appear only between children, not before the first or after the last.
        setShowDividers(SHOW_DIVIDER_MIDDLE);
        setStacking(LayerStacking.VERTICAL_LEFT);
    }

    public void setStacking(LayerStacking stacking) {
        switch (stacking) {
            case VERTICAL_CENTER:
                setOrientation(VERTICAL);
                setGravity(Gravity.CENTER_HORIZONTAL);
                break;
            case VERTICAL_RIGHT:
                setOrientation(VERTICAL);
                setGravity(Gravity.RIGHT);
                break;
            case HORIZONTAL_TOP:
                setOrientation(HORIZONTAL);
                setGravity(Gravity.TOP);
                break;
            case HORIZONTAL_CENTER:
                setOrientation(HORIZONTAL);
                setGravity(Gravity.CENTER_VERTICAL);
                break;
            case HORIZONTAL_BOTTOM:
                setOrientation(HORIZONTAL);
                setGravity(Gravity.BOTTOM);
                break;
            default:
                // Any other value, VERTICAL_LEFT included, gives a left-aligned column.
                setOrientation(VERTICAL);
                setGravity(Gravity.LEFT);
        }
    }

    /**
     * @param margin the space between two children
     */
    public void setMargin(float margin) {
        // Negative margins become 0 and fractions round, so 2.6 gives 3. Both sides are set
        // because a column uses the divider's height and a row uses its width.
        int size = Math.max(0, Math.round(margin));
        spacer.setSize(size, size);
        // The divider size is read when it is set
        setDividerDrawable(null);
        setDividerDrawable(spacer);
        requestLayout();
    }
}
