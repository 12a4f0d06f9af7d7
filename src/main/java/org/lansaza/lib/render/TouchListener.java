/*
 * Maps a touch to touch events and runs them. onTouch takes the root from the context, then
 * findEvents walks the tree depth first, trying children from last to first before their layer,
 * and the first module that returns events wins. All of that module's events run, and the touch
 * counts as handled if any one of them did. onScrollEnd skips the tree and runs only the root's
 * scroll end events for the swipe's main direction.
 */
package org.lansaza.lib.render;

import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.lansaza.lib.KContext;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.options.ScrollDirection;
import org.lansaza.lib.options.TouchType;
import org.lansaza.lib.render.view.TouchParentView;

/**
 * Finds the module under a touch and runs its touch events of that kind. The modules drawn last
 * are on top, so they are asked first; the root, when its style lets it take touches, is asked
 * last.
 */
public class TouchListener {

    private final KContext context;
    /**
     * Scratch rects reused for every module tried, rather than made per touch.
     */
    private final RectF bounds = new RectF();
    private final Rect touchRect = new Rect();
    private TouchAdapter touchAdapter;

    /**
     * @param context the context of the preset, whose module for a null id is its root
     */
    public TouchListener(@NonNull KContext context) {
        this.context = context;
    }

    public TouchListener setTouchAdapter(@Nullable TouchAdapter adapter) {
        this.touchAdapter = adapter;
        return this;
    }

    @Nullable
    private RootLayerModule getRoot() {
        RenderModule root = context.getModule(null);
        return root instanceof RootLayerModule ? (RootLayerModule) root : null;
    }

    /**
     * @param flags receives what the events changed
     * @return true if a module took the touch
     */
    public boolean onTouch(float x, float y, TouchType type, UpdateFlags flags) {
        RootLayerModule root = getRoot();
        if (root == null) {
            return false;
        }
        // Coordinates are cut to whole pixels, e.g. 10.9 becomes 10.
        TouchEvent[] events = findEvents(root, (int) x, (int) y, root.getRootLayerView(), type);
        boolean handled = false;
        if (events != null) {
            for (TouchEvent event : events) {
                // The |= runs every event even after one has handled the touch.
                handled |= event.execute(flags, touchAdapter, false);
            }
        }
        return handled;
    }

    @Nullable
    private TouchEvent[] findEvents(RenderModule module, int x, int y, TouchParentView touchParent, TouchType type) {
        if (module instanceof LayerModule) {
            // A hidden layer hides its children and itself from touches.
            if (!module.isVisible()) {
                return null;
            }
            RenderModule[] children = ((LayerModule) module).getModules();
            for (int i = children.length - 1; i >= 0; i--) {
                TouchEvent[] events = findEvents(children[i], x, y, touchParent, type);
                if (events != null) {
                    return events;
                }
            }
        }
        // A layer is only tried after none of its children took the touch.
        return module.hasTouch() ? module.onTouch(bounds, touchRect, x, y, touchParent, type) : null;
    }

    /**
     * Runs the root's scroll end events that go the way of the swipe, dX and dY apart from its
     * start x, y
     */
    public boolean onScrollEnd(int x, int y, int dX, int dY, UpdateFlags flags) {
        RootLayerModule root = getRoot();
        // No movement or no root events means there is nothing to run.
        if (root == null || (dX == 0 && dY == 0) || root.getTouchEvents() == null) {
            return false;
        }
        // The larger axis wins and ties go horizontal: dX -30, dY 20 gives LEFT; dX 5, dY 5 gives
        // RIGHT; dX 0, dY 12 gives BOTTOM.
        ScrollDirection direction = Math.abs(dX) >= Math.abs(dY)
                ? (dX > 0 ? ScrollDirection.RIGHT : ScrollDirection.LEFT)
                : (dY > 0 ? ScrollDirection.BOTTOM : ScrollDirection.TOP);
        boolean handled = false;
        for (TouchEvent event : root.getTouchEvents()) {
            if (event.getType() == TouchType.SCROLL_END && event.getScrollDirection() == direction) {
                handled |= event.execute(flags, touchAdapter, false);
            }
        }
        return handled;
    }
}
