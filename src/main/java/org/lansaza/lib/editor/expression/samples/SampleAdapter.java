/*
 * Lists Sample entries as cards in a RecyclerView and reports the tapped entry to a
 * SampleClickListener. Each row takes its title, description and icon from the Sample when it is
 * bound. setSamples replaces the array as a whole, and a tap goes from the holder back to the
 * adapter, which turns the position into a sample.
 */
package org.lansaza.lib.editor.expression.samples;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import org.lansaza.lockscreen.R;
import org.lansaza.lib.utils.ThemeAttrs;

class SampleAdapter extends RecyclerView.Adapter<SampleAdapter.SampleViewHolder> {

    private final Context context;
    private SampleClickListener listener;
    private Sample[] samples = new Sample[0];

    public SampleAdapter(Context context) {
        this.context = context;
    }

    /**
     * Does nothing when no listener is set; the position is the holder's adapter position at the
     * moment of the click.
     */
    private void notifySampleSelected(int position) {
        if (listener != null) {
            listener.onSampleSelected(samples[position]);
        }
    }

    /**
     * onCreateViewHolder passes the view type here, which is always 0, and the same layout is
     * returned for any value.
     */
    public int getItemLayout(int position) {
        return R.layout.kw_grid_list_item_horizontal;
    }

    @Override
    public void onBindViewHolder(SampleViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        // The cast requires the layout's root view to be a CardView.
        CardView cardView = (CardView) holder.itemView;
        // The card background is set again on every bind, so each row follows the current theme
        // color.
        cardView.setCardBackgroundColor(ThemeAttrs.instance
                .getThemeColor(context, R.attr.kustomSampleCardBackground));
        holder.titleView.setText(samples[position].getTitle());
        holder.descView.setText(samples[position].getDescription());
        // getIcon runs on each bind, and both Sample subclasses build a new drawable on every
        // call.
        holder.iconView.setImageDrawable(samples[position].getIcon(this.context));
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type means every row uses the one layout.
        return 0;
    }

    @Override
    public SampleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(getItemLayout(viewType), parent, false);
        return new SampleViewHolder(v, this);
    }

    public void setListener(SampleClickListener listener) {
        this.listener = listener;
    }

    public void setSamples(Sample[] samples) {
        this.samples = samples;
        // The array is kept by reference and every row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return samples.length;
    }

    interface SampleClickListener {
        void onSampleSelected(Sample sample);
    }

    public static class SampleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final TextView titleView;
        public final TextView descView;
        public final ImageView iconView;
        private final SampleAdapter adapter;

        public SampleViewHolder(View view, SampleAdapter adapter) {
            super(view);
            this.titleView = view.findViewById(R.id.title);
            this.descView = view.findViewById(R.id.desc);
            this.iconView = view.findViewById(R.id.icon);
            this.adapter = adapter;
            // The whole card is the touch target; there are no other clickable children.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            adapter.notifySampleSelected(this.getAdapterPosition());
        }
    }
}
