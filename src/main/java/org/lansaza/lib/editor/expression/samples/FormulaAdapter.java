/*
 * Shows an array of FormulaSample entries in a RecyclerView and reports user actions to one
 * FormulaAdapterListener. Each row shows the expression, its description, and a rendering that the
 * listener builds from the expression. Tapping a row's delete icon removes that entry and hands
 * the shortened array back through onSamplesChanged, together with the adapter's URI. A plain tap
 * on a row reports its sample through onFaveChanged with added=false, and a long press reports it
 * with added=true. The delete icon appears only for the faves URI, and all rows share one drawable
 * that is built lazily.
 */
package org.lansaza.lib.editor.expression.samples;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.LinkedList;
import java.util.List;

import org.lansaza.lockscreen.R;
import org.lansaza.lib.utils.ThemeAttrs;

class FormulaAdapter extends RecyclerView.Adapter<FormulaAdapter.FormulaViewHolder> {

    private final Context context;
    private final Uri uri;
    private final boolean readOnly;
    /**
     * May stay null; every call into it is guarded, so the adapter works without a listener.
     */
    private FormulaAdapterListener listener;
    /**
     * Starts empty so getItemCount is 0 before setSamples is called.
     */
    private FormulaSample[] samples = new FormulaSample[0];
    /**
     * Built on the first call to getDeleteIcon and reused by every holder afterwards.
     */
    private Drawable deleteIcon;

    public FormulaAdapter(Context context, Uri uri) {
        this.uri = uri;
        this.context = context;
        // False for the faves URI only: only faves can be saved, so only they get the delete icon.
        this.readOnly = !FormulaSample.isFavesUri(uri);
    }

    private Drawable getDeleteIcon() {
        if (deleteIcon == null) {
            deleteIcon = ThemeAttrs.instance
                    .createIconDrawable(CommunityMaterial.Icon.cmd_delete, context);
        }
        return deleteIcon;
    }

    /**
     * Copies every entry except the one at adapterPosition into a new array; for example, with
     * [s0, s1, s2] and position 1 the result is [s0, s2]. With NO_POSITION (-1) no index matches,
     * so the array is rebuilt unchanged and the listener is still notified.
     */
    private void removeSample(int adapterPosition) {
        List<FormulaSample> res = new LinkedList<>();
        for (int i = 0; i < samples.length; i++) {
            if (i != adapterPosition) {
                res.add(samples[i]);
            }
        }
        // The new array is installed and the list redrawn before the listener runs, so
        // onSamplesChanged receives the already shortened array.
        setSamples(res.toArray(new FormulaSample[res.size()]));
        if (listener != null) {
            listener.onSamplesChanged(uri, samples);
        }
    }

    private void notifyFavorite(int position, boolean added) {
        // NO_POSITION means the holder no longer maps to a row, so there is no sample to report.
        if (listener != null && position != RecyclerView.NO_POSITION) {
            listener.onFaveChanged(samples[position], added);
        }
    }

    private boolean isReadOnly() {
        return readOnly;
    }

    public FormulaSample[] getSamples() {
        return samples;
    }

    public int getItemLayout() {
        return R.layout.kw_grid_list_item_function_sample;
    }

    @Override
    public void onBindViewHolder(FormulaViewHolder holder, int position) {
        holder.formatView.setText(samples[position].getExpression());
        holder.descriptionView.setText(samples[position].getDescription());

        holder.parsedView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // A recycled holder would otherwise keep the rendering of the row it showed before.
        if (listener == null) {
            holder.parsedView.setText("");
        } else {
            holder.parsedView.setText(listener.getParsedFormat(samples[position].getExpression()));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only one row layout exists, so onCreateViewHolder ignores viewType.
        return 0;
    }

    @Override
    public FormulaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(getItemLayout(), parent, false);
        return new FormulaViewHolder(v, this);
    }

    public void setListener(FormulaAdapterListener listener) {
        this.listener = listener;
    }

    public void setSamples(FormulaSample[] samples) {
        this.samples = samples;
        // The given array is kept as is and every row is rebound; there is no per-item diffing.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return samples.length;
    }

    /**
     * Callbacks used by the adapter: saving an edited list, reporting a fave action, and rendering
     * an expression for the parsed view.
     */
    interface FormulaAdapterListener {
        void onSamplesChanged(Uri uri, FormulaSample[] samples);

        void onFaveChanged(FormulaSample sample, boolean added);

        CharSequence getParsedFormat(String expression);

    }

    public static class FormulaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public final TextView descriptionView;
        public final TextView formatView;
        public final TextView parsedView;
        public final ImageView deleteView;
        private final FormulaAdapter adapter;

        public FormulaViewHolder(View view, FormulaAdapter adapter) {
            super(view);
            this.descriptionView = view.findViewById(R.id.description);
            this.formatView = view.findViewById(R.id.format);
            this.parsedView = view.findViewById(R.id.parsed);
            this.deleteView = view.findViewById(R.id.action_delete);
            // When not read-only the icon is assigned and shown. Otherwise the delete view is
            // hidden with GONE.
            if (!adapter.isReadOnly()) {
                this.deleteView.setImageDrawable(adapter.getDeleteIcon());
                this.deleteView.setVisibility(View.VISIBLE);
            } else {
                this.deleteView.setVisibility(View.GONE);
            }
            this.adapter = adapter;
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            // The row and its delete icon share this holder's onClick, which tells them apart by
            // view id.
            this.deleteView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.action_delete) {
                // The position is read at click time, so earlier removals in the list are taken
                // into account.
                adapter.removeSample(this.getAdapterPosition());
            } else {
                adapter.notifyFavorite(this.getAdapterPosition(), false);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so no plain click follows it.
            adapter.notifyFavorite(this.getAdapterPosition(), true);
            return true;
        }
    }
}
