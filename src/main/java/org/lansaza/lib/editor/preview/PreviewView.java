/*
 * Shows the edited preset inside the editor. It takes the preset's root layer view from the editor
 * modules, measures it at the render size, and with auto zoom scales it to fit this pane. update()
 * is the single entry point for redraws: it swaps in a new root when the preset changed, then
 * updates the root with the given flags and asks ContentUpdater for content and status. The
 * selection, the hide-unselected flag and the circle mask change only how the children are shown.
 * A detached preview ignores every update until setDetached(false), which rebuilds the preview
 * from scratch.
 */
package org.lansaza.lib.editor.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.lansaza.lib.ContentUpdater;
import org.lansaza.lib.KContext;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.editor.EditorModules;
import org.lansaza.lib.options.PreviewBg;
import org.lansaza.lib.render.Preset;
import org.lansaza.lib.render.RenderModule;
import org.lansaza.lib.render.RootLayerModule;

/**
 * The editor's preview: holds the view of the edited preset's root layer, laid out at the render
 * size of the editor context and, with auto zoom, scaled to fit this pane.
 */
public class PreviewView extends FrameLayout {

    /**
     * Host told of preset changes, screen changes and refresh requests; every call on it is
     * skipped while it is null.
     */
    @Nullable
    private PreviewViewCallbacks callbacks;
    /**
     * Root whose view is the only child of this pane; update() compares it to the preset's current
     * root to detect a new preset.
     */
    @Nullable
    private RootLayerModule rootLayer;
    /**
     * Modules picked in the editor; an empty array means nothing is selected, so applySelection
     * shows every child.
     */
    private RenderModule[] selection = new RenderModule[0];
    /**
     * Reused on every masked draw instead of allocating a new path each frame.
     */
    private final Path circle = new Path();
    private boolean lockPreview;
    private boolean autoZoom;
    private boolean hideUnselected;
    private boolean circleMask;
    private boolean detached;

    public PreviewView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // A FrameLayout skips onDraw by default; this view still has to draw its background
        // colour.
        setWillNotDraw(false);
        // A long press asks the host to reload the preview.
        setOnLongClickListener(v -> {
            if (callbacks != null) {
                callbacks.onPreviewRefresh();
            }
            // The long press counts as consumed only when a host received it.
            return callbacks != null;
        });
    }

    public void setPreviewViewCallbacks(@Nullable PreviewViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setPreviewBg(@NonNull PreviewBg bg) {
        // The wallpaper shows through the window; the others are plain colours.
        setBackgroundColor(bg == PreviewBg.BLACK ? Color.BLACK : bg == PreviewBg.DK_GRAY ? Color.DKGRAY
                : bg == PreviewBg.LT_GRAY ? Color.LTGRAY : bg == PreviewBg.WHITE ? Color.WHITE : Color.TRANSPARENT);
    }

    /**
     * A locked preview keeps touches from the preset.
     */
    public void setLockPreview(boolean lockPreview) {
        this.lockPreview = lockPreview;
    }

    public void setAutoZoom(boolean autoZoom) {
        this.autoZoom = autoZoom;
        requestLayout();
    }

    public void setHideUnselected(boolean hideUnselected) {
        this.hideUnselected = hideUnselected;
        applySelection();
    }

    /**
     * The editor context holds the setting; the preset is drawn again with it.
     */
    public void setDisableAnimations(boolean disableAnimations) {
        // Forces a full update so the preset is rebuilt under the setting now held by the context.
        update(UpdateFlags.FLAG_UPDATE_ALL);
    }

    public void setCircleMask(boolean circleMask) {
        this.circleMask = circleMask;
        invalidate();
    }

    public void setSelection(@NonNull RenderModule module) {
        setSelection(new RenderModule[]{module});
    }

    public void setSelection(@NonNull RenderModule[] modules) {
        selection = modules;
        // A selection in a newly loaded preset brings that preset's root in.
        update(UpdateFlags.NONE_FLAGS);
        applySelection();
    }

    /**
     * A detached preview takes no updates until it is attached again.
     */
    public void setDetached(boolean detached) {
        this.detached = detached;
        if (!detached) {
            refresh();
        }
    }

    /**
     * Puts the current preset's root view in the preview when it changed, then updates the
     * preset with the flags and redraws it.
     */
    public void update(@NonNull UpdateFlags flags) {
        if (detached) {
            return;
        }
        // The preset is read on every call, so a preset loaded elsewhere is picked up by the next
        // update.
        Preset preset = getKContext().getPreset();
        RootLayerModule root = preset != null ? preset.getRootLayer() : null;
        if (root != rootLayer) {
            attachRoot(root);
            // A newly attached root has never been drawn here, so whatever flags the caller
            // passed, everything is updated.
            flags = UpdateFlags.FLAG_UPDATE_ALL;
        }
        if (rootLayer != null) {
            // The pane is invalidated only when the root reports a change; the root's own view is
            // invalidated on the next line regardless.
            if (rootLayer.update(flags)) {
                invalidate();
            }
            // As on the lock screen, the root draws again: its modules' animations move as drawn.
            rootLayer.getLayerView().invalidate();
            // and the content its modules asked for (images, files) loads in the background
            ContentUpdater.getInstance().requestContentUpdate(getKContext().getAndroidContext());
            ContentUpdater.getInstance().requestStatusUpdate(getKContext().getAndroidContext());
        }
    }

    public void refresh() {
        // Clearing the root makes the next comparison differ whenever a preset is loaded, so the
        // root view is detached and added again.
        rootLayer = null;
        update(UpdateFlags.FLAG_UPDATE_ALL);
    }

    /**
     * Shows the screen (zero-based) of the preset and reports it to the host.
     */
    public void showScreen(int x, int y) {
        if (callbacks != null) {
            // The host is told before the update, so it already knows the new screen when the
            // preset redraws.
            callbacks.onPreviewScrolled(x, y);
        }
        update(UpdateFlags.SCREEN_FLAGS);
    }

    private void attachRoot(@Nullable RootLayerModule root) {
        // At most one root view is ever a child; the old one is removed even when the new root is
        // null.
        removeAllViews();
        rootLayer = root;
        if (root != null) {
            View rootView = root.getLayerView();
            // A view can have only one parent, and addView throws if the root view is still held
            // by another parent.
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            addView(rootView);
            // The new root's children need the current hide-unselected state applied.
            applySelection();
        }
        if (callbacks != null) {
            // Called on every root change, including to null when the preset is gone.
            callbacks.onPresetChanged();
        }
    }

    /**
     * With hide unselected, the modules of the root that hold no selected module are hidden.
     */
    private void applySelection() {
        // Only the direct children of the root's view are hidden or shown; a root view that is not
        // a ViewGroup is left alone.
        if (rootLayer == null || !(rootLayer.getLayerView() instanceof ViewGroup)) {
            return;
        }
        ViewGroup rootView = (ViewGroup) rootLayer.getLayerView();
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View child = rootView.getChildAt(i);
            boolean show = !hideUnselected || selection.length == 0;
            for (RenderModule module : selection) {
                // Example: if a selected module's view sits two levels below child A, then A stays
                // visible and sibling B is hidden. Selecting the root itself keeps every child
                // visible.
                show |= module == rootLayer || isInside(module.getView(), child);
            }
            // INVISIBLE rather than GONE, so the hidden modules keep their space and the visible
            // ones do not move.
            child.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private static boolean isInside(@Nullable View view, @NonNull View parent) {
        while (view != null) {
            if (view == parent) {
                return true;
            }
            // Walks up the parents until one is not a View, which ends at the window root.
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return false;
    }

    @NonNull
    private EditorModules getKContext() {
        return EditorModules.getInstance(getContext());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A locked preview takes every touch away from the preset's views, so it goes to this
        // pane's own handling, such as the long press.
        return lockPreview || super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The pane itself takes the size its parent offers.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        // The preset is always laid out at its render size; zoom only scales how it is drawn.
        KContext.RenderState state = getKContext().getRenderState();
        // Every child is measured at exactly the context's render size, whatever the pane's size.
        int width = MeasureSpec.makeMeasureSpec(state.getWidthValue(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(state.getHeightValue(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            // Fits the whole render inside the pane while keeping its aspect ratio. Example: a
            // 1080x1920 render in a 540x1200 pane gives min(0.5, 0.625) = 0.5. A child with zero
            // size stays at scale 1.
            float scale = autoZoom && child.getMeasuredWidth() > 0 && child.getMeasuredHeight() > 0
                    ? Math.min((float) (right - left) / child.getMeasuredWidth(), (float) (bottom - top) / child.getMeasuredHeight())
                    : 1f;
            // Scaling from the top-left corner keeps the scaled render anchored at the pane's
            // origin.
            child.setPivotX(0);
            child.setPivotY(0);
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The background is drawn before dispatchDraw, so only the children are clipped.
        if (circleMask) {
            circle.reset();
            // The circle is centred, with its diameter set by the shorter side, so it fits in any
            // aspect ratio.
            circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
            // Saving and restoring keeps the clip from reaching anything drawn after the children.
            canvas.save();
            canvas.clipPath(circle);
            super.dispatchDraw(canvas);
            canvas.restore();
        } else {
            super.dispatchDraw(canvas);
        }
    }
}
