/*
 * Shows one IconTitleData entry as a FastAdapter list row. The item holds the data, FastAdapter
 * inflates the layout from getLayoutRes and asks getViewHolder for a holder, and bindView then
 * copies the icon, description and title into that holder's views. Every instance reports the same
 * view type, so all rows of this kind can share recycled holders.
 */
package org.lansaza.lib.editor.validate;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.List;

import org.lansaza.lockscreen.R;
import org.lansaza.lib.utils.IdGenerator;

public class IconTitleItem extends AbstractItem<IconTitleItem, IconTitleItem.ViewHolder> {
    /**
     * Drawn once when the class loads, so every instance returns the same value from getType. The
     * value stays distinct from ids that other items draw from IdGenerator.
     */
    private static final int viewType = IdGenerator.nextId();
    private final IconTitleData data;

    public IconTitleItem(@NonNull IconTitleData data) {
        this.data = data;
    }

    @Override
    public void bindView(@NonNull ViewHolder viewHolder, @NonNull List<Object> payloads) {
        // The base class binding runs first. The three setters below then overwrite the icon,
        // description and title on the possibly recycled holder.
        super.bindView(viewHolder, payloads);

        // A null icon hides the icon view instead of showing an empty image; see setIconDrawable.
        ViewHolder.setIcon(viewHolder, this.data.getIcon());
        ViewHolder.setDesc(viewHolder, this.data.getDesc());
        ViewHolder.setTitle(viewHolder, this.data.getTitle());
    }

    @NonNull
    public IconTitleData getData() {
        return this.data;
    }

    /**
     * returns the ViewHolder for this item
     *
     * @param view the view for the creation of the viewHolder
     * @return the viewHolder for this item
     */
    @Override
    public ViewHolder getViewHolder(View view) {
        return new ViewHolder(view);
    }

    /**
     * defines the type defining this item. must be unique. preferably an id
     *
     * @return the type
     */
    @Override
    public int getType() {
        return viewType;
    }

    /**
     * defines the layout which will be used for this item in the list
     *
     * @return the layout for this item
     */
    @Override
    public int getLayoutRes() {
        return R.layout.kw_list_item;
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView iconView;
        private final TextView descView;
        private final TextView titleView;

        public ViewHolder(View view) {
            super(view);
            // Applied to each newly created row view, replacing whatever background the layout
            // declares.
            view.setBackgroundColor(Color.TRANSPARENT);
            this.iconView = view.findViewById(R.id.icon);
            this.descView = view.findViewById(R.id.desc);
            this.titleView = view.findViewById(R.id.title);
        }

        static void setDesc(ViewHolder viewHolder, String desc) {
            viewHolder.setDescText(desc);
        }

        static void setIcon(ViewHolder viewHolder, Drawable iconDrawable) {
            viewHolder.setIconDrawable(iconDrawable);
        }

        static void setTitle(ViewHolder viewHolder, String title) {
            viewHolder.setTitleText(title);
        }

        private void setIconDrawable(@Nullable Drawable iconDrawable) {
            // GONE rather than INVISIBLE, so a row without an icon takes no space for it. The
            // drawable is only replaced when one is given.
            this.iconView.setVisibility(iconDrawable != null ? View.VISIBLE : View.GONE);
            if (iconDrawable != null) {
                this.iconView.setImageDrawable(iconDrawable);
            }
        }

        private void setTitleText(@NonNull String title) {
            this.titleView.setText(title);
        }

        private void setDescText(@NonNull String desc) {
            this.descView.setText(desc);
        }
    }
}
