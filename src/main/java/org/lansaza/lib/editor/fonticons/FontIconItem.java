/*
 * Grid list item that shows one icon from an icon font with the icon's label underneath, and it is
 * the item type FontIconFragment fills its picker list with. Each item keeps its font and icon,
 * and bindView pushes both into a FontIconViewHolder built from a shared small grid layout. Items
 * sort by the icon's own ordering, and all instances share one view type id.
 */
package org.lansaza.lib.editor.fonticons;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.List;

import org.lansaza.lockscreen.R;
import org.lansaza.lib.icons.FontIconSetView;
import org.lansaza.lib.icons.IconFont;
import org.lansaza.lib.icons.IconInfo;
import org.lansaza.lib.utils.IdGenerator;
import org.lansaza.lib.utils.ThemeAttrs;

/**
 * A {@link AbstractItem} item that can display a icon label and its font
 * icon counterpart
 */
public class FontIconItem extends AbstractItem<FontIconItem, FontIconItem.FontIconViewHolder> implements Comparable<FontIconItem> {

    /**
     * Drawn from IdGenerator once, when the class loads, so every FontIconItem reports the same
     * view type and the adapter can reuse holders between icons.
     */
    private final static int typeId = IdGenerator.nextId();
    private final IconFont iconSet;
    private final IconInfo icon;

    /**
     * Creates a new {@link FontIconItem} for the given IconSet and Icon
     */
    protected FontIconItem(@NonNull IconFont iconSet, @NonNull IconInfo icon) {
        this.iconSet = iconSet;
        this.icon = icon;
    }

    /**
     * Sets every field on each call because the holder may be recycled from another icon. The
     * glyph is tinted with the theme's primary text color and drawn as a single column.
     */
    @Override
    public void bindView(FontIconViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);
        Context context = holder.itemView.getContext();
        holder.setDescription(icon.getLabel());
        holder.fontSetView.setIconSet(iconSet);
        holder.fontSetView.setIcon(icon);
        int blackColor = ThemeAttrs.getThemeColor(context, android.R.attr.textColorPrimary);
        holder.fontSetView.setColor(blackColor);
        holder.fontSetView.setColumns(1);
    }

    /**
     * Delegates ordering to IconInfo's compareTo, so a sorted list follows the icon's comparison
     * rather than the label text shown. o must not be null.
     */
    @Override
    public int compareTo(@NonNull FontIconItem o) {
        return icon.compareTo(o.icon);
    }

    public IconInfo getIcon() {
        return icon;
    }

    @Override
    //The viewHolder used for this item
    public FontIconViewHolder getViewHolder(View v) {
        return new FontIconViewHolder(v);
    }

    @Override
    public int getType() {
        return typeId;
    }

    @Override
    //The layout to be used for this type of item
    public int getLayoutRes() {
        return R.layout.kw_grid_list_item_small;
    }

    /**
     * Looks the views up once per inflated layout. The shared grid layout's title and preview
     * views are hidden, the font view is made visible, and the label text is shrunk to 8.
     */
    static class FontIconViewHolder extends RecyclerView.ViewHolder {

        private final TextView descView;
        private final FontIconSetView fontSetView;

        public FontIconViewHolder(View view) {
            super(view);
            view.findViewById(R.id.title).setVisibility(View.GONE);
            descView = view.findViewById(R.id.desc);
            descView.setTextSize(8.0f);
            fontSetView = view.findViewById(R.id.fontset);
            fontSetView.setVisibility(View.VISIBLE);
            view.findViewById(R.id.preview).setVisibility(View.GONE);
        }

        public void setDescription(String desc) {
            this.descView.setText(desc);
        }
    }

}
