/*
 * Binds a list of IconFont sets to grid items that show a label, an icon count and a preview of
 * the set's glyphs, and reports taps to an OnIconSetClickListener. Each bound item view carries
 * its IconFont as the view tag. The adapter itself is the click listener for every item: it reads
 * the tag back and forwards it.
 */
package org.lansaza.lib.editor.dialogs;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.lansaza.lockscreen.R;
import org.lansaza.lib.KLog;
import org.lansaza.lib.icons.FontIconSetView;
import org.lansaza.lib.icons.IconFont;

public class IconSetAdapter extends RecyclerView.Adapter<IconSetAdapter.IconSetViewHolder>
        implements View.OnClickListener {

    private static final String TAG = KLog.tagFor(IconSetAdapter.class);

    private List<IconFont> iconSets;
    private OnIconSetClickListener listener;

    public void setListener(OnIconSetClickListener listener) {
        this.listener = listener;

    }

    /**
     * Keeps the caller's list rather than a copy, so later changes to it show up only after
     * another call here.
     */
    public void setIconSets(List<IconFont> iconSets) {
        this.iconSets = iconSets;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no list set yet, the grid is empty.
        return iconSets == null ? 0 : iconSets.size();
    }

    @Override
    public IconSetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.kw_grid_list_item, parent, false);
        return new IconSetViewHolder(view);
    }

    @Override
    public void onBindViewHolder(IconSetViewHolder holder, int position) {
        if (iconSets == null) {
            return;
        }
        IconFont iconSet = iconSets.get(position);
        if (iconSet == null) {
            return;
        }
        // The tag is how onClick knows which set was tapped, since one listener serves every item.
        holder.itemView.setTag(iconSet);
        holder.itemView.setOnClickListener(this);
        holder.setTitle(iconSet.getLabel());
        // For example, a set with 42 icons reads "42 icons".
        holder.setDescription(String.format("%s icons", iconSet.getIconCount()));
        holder.getIconSetView().setIconSet(iconSet);
        holder.getIconSetView().setColor(Color.WHITE);
        holder.getIconSetView().setBackgroundColor(0xEE222222);
        holder.getIconSetView().setColumns(8);
    }

    @Override
    public void onClick(View v) {
        // Taps with no listener or without an IconFont tag are only logged.
        if (listener != null && v.getTag() != null && v.getTag() instanceof IconFont) {
            listener.onIconSetClick((IconFont) v.getTag());
        } else {
            KLog.warn(TAG, "Unhandled touch on view: " + v);
        }
    }

    /**
     * Uses the shared grid list item layout, showing the font set preview and hiding the package
     * frame, preview image, pro badge and menu button.
     */
    static class IconSetViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final TextView descriptionView;
        private final FontIconSetView iconSetView;

        public IconSetViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.title);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
            iconSetView = (FontIconSetView) itemView.findViewById(R.id.fontset);
            iconSetView.setVisibility(View.VISIBLE);

            itemView.findViewById(R.id.pkg_frame).setVisibility(View.GONE);
            itemView.findViewById(R.id.preview).setVisibility(View.GONE);
            itemView.findViewById(R.id.pro_only).setVisibility(View.GONE);
            itemView.findViewById(R.id.btn_menu).setVisibility(View.GONE);
        }

        public void setDescription(String descriptionView) {
            this.descriptionView.setText(descriptionView);
        }

        public void setTitle(String titleView) {
            this.titleView.setText(titleView);
        }

        public FontIconSetView getIconSetView() {
            return iconSetView;
        }
    }

    /**
     * Implemented by the hosting dialog; called with the IconFont of the tapped item.
     */
    protected interface OnIconSetClickListener {
        void onIconSetClick(IconFont iconFont);
    }
}
