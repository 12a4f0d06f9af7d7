/*
 * Displays one animator action as a FastAdapter row: property label, value and ease label on one
 * line. When the owning list flags the row, a spacer, a divider and the position percentage are
 * also shown. Rows compare by position, so the editor can sort them and group actions that share a
 * percentage. The divider flag is set from outside, not computed here.
 */
package org.lansaza.lib.editor.animations;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.List;

import org.lansaza.lockscreen.R;
import org.lansaza.lib.animator.AnimatorAction;
import org.lansaza.lib.utils.IdGenerator;

/**
 * A {@link AnimatorAction} display item
 */
public class AnimatorActionItem extends AbstractItem<AnimatorActionItem, AnimatorActionItem.AnimatorActionViewHolder> implements Comparable<AnimatorActionItem> {

    /**
     * One id is shared by every instance, so all rows are a single view type and reuse each
     * other's holders.
     */
    private static final int itemType = IdGenerator.nextId();

    private final AnimatorAction animator;
    /**
     * Set by the list to true only for the first row of a run with equal positions.
     */
    private boolean showDivider;

    protected AnimatorActionItem(AnimatorAction animator) {
        this.animator = animator;
        this.showDivider = false;
    }

    @Override
    public void bindView(AnimatorActionViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);
        // The format is "property -> value [ease]", with both labels resolved against the row's
        // context.
        holder.text.setText(String.format("%s -> %s [%s]",
                animator.getProperty().label(holder.itemView.getContext()),
                animator.getValue(),
                animator.getEase().label(holder.itemView.getContext())
        ));
        // Passing -1 hides the spacer and divider for rows that continue a group with the same
        // position.
        holder.updatePosition(showDivider ? animator.getPosition() : -1);
    }

    @Override
    public int getType() {
        return itemType;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.kw_dialog_animator_entry;
    }

    @Override
    public AnimatorActionViewHolder getViewHolder(View v) {
        return new AnimatorActionViewHolder(v);
    }

    public AnimatorActionItem setShowDivider(boolean showDivider) {
        this.showDivider = showDivider;
        return this;
    }

    public AnimatorAction getAnimator() {
        return animator;
    }

    @Override
    public int compareTo(@NonNull AnimatorActionItem o) {
        // Rows are ordered ascending by position only. Equal positions compare as 0, so a stable
        // sort keeps their existing order.
        return Integer.compare(animator.getPosition(), o.animator.getPosition());
    }

    /**
     * ViewHolder class for an {@link AnimatorActionItem}
     */
    protected static class AnimatorActionViewHolder extends RecyclerView.ViewHolder {

        private final TextView text;

        public AnimatorActionViewHolder(View view) {
            super(view);

            text = (TextView) view.findViewById(R.id.text);
        }

        /**
         * A negative pos hides the spacer and divider. The position text is set in either case.
         */
        private void updatePosition(int pos) {
            itemView.findViewById(R.id.spacer).setVisibility(pos < 0 ? View.GONE : View.VISIBLE);
            itemView.findViewById(R.id.divider).setVisibility(pos < 0 ? View.GONE : View.VISIBLE);
            ((TextView) itemView.findViewById(R.id.position)).setText(String.format("%s%%", pos));
        }
    }
}
