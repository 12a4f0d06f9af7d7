/*
 * setRenderModule walks parent links up to the root and hands the path to PathAdapter, which shows
 * one text per level; a PageListener watches touches without taking them and reports the tapped
 * view and its position.
 */
package org.lansaza.lib.editor.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.lansaza.lib.render.RenderModule;

/**
 * The path from the root layer to the selected module, one page per level; a tap on a page is
 * reported to the {@link PageListener}.
 */
public class PreviewNavigationBar extends RecyclerView {

    private final PathAdapter adapter = new PathAdapter();
    @Nullable
    private PageListener pageListener;

    public PreviewNavigationBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setAdapter(adapter);
    }

    /**
     * Returns the PathAdapter type so callers need no cast.
     */
    @NonNull
    @Override
    public PathAdapter getAdapter() {
        return adapter;
    }

    public void setPageListener(@NonNull PageListener listener) {
        if (pageListener != null) {
            // The old listener is removed first, so only one reports taps.
            removeOnItemTouchListener(pageListener);
        }
        pageListener = listener;
        addOnItemTouchListener(listener);
    }

    public void setRenderModule(@NonNull RenderModule module) {
        List<RenderModule> path = new ArrayList<>();
        // Inserting at index 0 puts the root first: a module C under B under A gives A, B, C.
        for (RenderModule m = module; m != null; m = m.getParent()) {
            path.add(0, m);
        }
        adapter.setPath(path);
        // For that path the bar scrolls to position 2, the selected module.
        scrollToPosition(path.size() - 1);
    }

    public interface OnPageSelected {
        void onPageSelected(View view, int position);
    }

    /**
     * Reports single taps on a page with its position.
     */
    public static class PageListener extends GestureDetector.SimpleOnGestureListener implements OnItemTouchListener {

        private final GestureDetector detector;
        private final OnPageSelected onPageSelected;
        @Nullable
        private RecyclerView touched;

        public PageListener(@NonNull Context context, @NonNull OnPageSelected onPageSelected) {
            this.detector = new GestureDetector(context, this);
            this.onPageSelected = onPageSelected;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap between pages finds no child and is ignored.
            View child = touched != null ? touched.findChildViewUnder(e.getX(), e.getY()) : null;
            if (child == null) {
                return false;
            }
            onPageSelected.onPageSelected(child, touched.getChildAdapterPosition(child));
            return true;
        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            // Set before the detector runs, so onSingleTapUp sees the current bar.
            touched = rv;
            detector.onTouchEvent(e);
            // Returning false leaves scrolling and other touches to the RecyclerView; the detector
            // only watches.
            return false;
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    static class PathAdapter extends Adapter<ViewHolder> {

        private List<RenderModule> path = new ArrayList<>();

        void setPath(List<RenderModule> path) {
            // The list is kept as given, not copied, and every page is redrawn.
            this.path = path;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // The padding is in raw pixels, not density-scaled.
            view.setPadding(16, 16, 16, 16);
            // An empty subclass, as RecyclerView.ViewHolder is abstract.
            return new ViewHolder(view) {
            };
        }

        /**
         * Every page after the first gets a "› " prefix, so the path reads root › child.
         */
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText((position > 0 ? "› " : "") + path.get(position).getTitle());
        }

        @Override
        public int getItemCount() {
            return path.size();
        }
    }
}
