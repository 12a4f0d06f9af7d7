/*
 * Base for each row in a FastAdapter settings list. A subclass supplies its preference view
 * through createPreference, and createView gives that view full-width layout params. bindView then
 * pushes the stored title, summary, icon and state into the view before handing off to the
 * subclass's bindPreference. The fluent setters return the subclass type T, so a chain keeps its
 * concrete type. The fragment provides the Context and is also the listener attached to the view;
 * it is detached during binding and on unbind, so the view does not report to it while being set
 * up or recycled.
 */
package org.lansaza.lib.editor.settings.items;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import com.mikepenz.fastadapter_extensions.drag.IExtendedDraggable;
import org.lansaza.lib.R;
import org.lansaza.lib.editor.preference.BasePreferenceView;
import org.lansaza.lib.editor.preference.PreferenceBuilder;
import org.lansaza.lib.editor.preference.VisibilityRule;
import org.lansaza.lib.editor.settings.BaseRListPrefFragment;

public abstract class AbstractSettingItem<T extends AbstractSettingItem, X extends BasePreferenceView>
        extends com.mikepenz.fastadapter.items.AbstractItem<AbstractSettingItem, AbstractSettingItem.SettingViewHolder>
        implements IExtendedDraggable<T, AbstractSettingItem.SettingViewHolder, AbstractSettingItem> {

    /**
     * Payload flag: value changed.
     */
    public static final String VALUE_CHANGED = "value_changed";

    private final BaseRListPrefFragment fragment;
    private final String key;
    private boolean enabled = false;
    private boolean selectable = false;
    /**
     * Tracks draggability, not adapter selection: withIsDraggable writes it, while isDraggable,
     * setGlobal and the drag-handle binding read it; setChecked uses the inherited isSelected()
     * instead.
     */
    private boolean selected = false;
    private VisibilityRule visibilityRule = null;
    private boolean fullSpan = false;
    /**
     * Set once by setInactive and never cleared; an inactive row is bound read-only and always
     * unchecked.
     */
    private boolean inactive = false;
    @StringRes
    private int titleRes = 0;
    private String title = null;
    private String summary = null;
    @StringRes
    private int summaryRes = 0;
    private com.mikepenz.iconics.typeface.IIcon icon = null;
    private androidx.recyclerview.widget.ItemTouchHelper touchHelper;

    public AbstractSettingItem(@NonNull BaseRListPrefFragment fragment, @NonNull String key) {
        this.fragment = fragment;
        this.key = key;
    }

    @NonNull
    public abstract X createPreference();

    protected final Context getContext() {
        return fragment.getContext();
    }

    @NonNull
    protected final PreferenceBuilder createPreferenceBuilder() {
        // Each call builds a new builder tied to the fragment, with null as its second argument.
        return new PreferenceBuilder(fragment, null);
    }

    public final String getKey() {
        return key;
    }

    @Override
    public final SettingViewHolder getViewHolder(@NonNull View v) {
        return new SettingViewHolder(v);
    }

    public final boolean hasIcon() {
        return icon != null;
    }

    @Override
    public final View getDragView(SettingViewHolder holder) {
        // The parameter is already typed, so this check fails only for a null holder, which yields
        // null.
        if (holder instanceof AbstractSettingItem.SettingViewHolder) {
            return ((AbstractSettingItem.SettingViewHolder) holder).getPreferenceView().getDragView();
        }
        return null;
    }

    public final boolean hasTitle() {
        return titleRes != 0 || title != null;
    }

    public final boolean isVisibilityMet() {
        // With no rule the item counts as visible; otherwise the rule decides, with this item as
        // its input.
        return visibilityRule == null || visibilityRule.isMet(this);
    }

    /**
     * Empty hook, called at the end of every full bind, after the common fields are set and before
     * the listener is reattached; subclasses push their own settings here.
     */
    protected void bindPreference(SettingViewHolder vh, List<Object> payloads) {

    }

    public boolean isSelectable() {
        return selectable;
    }

    @Override
    public final boolean isDraggable() {
        return selected;
    }

    @Override
    public final androidx.recyclerview.widget.ItemTouchHelper getTouchHelper() {
        return touchHelper;
    }

    @Override
    public final void bindView(@NonNull SettingViewHolder vh, @NonNull List<Object> payloads) {
        BasePreferenceView p = vh.getPreferenceView();
        // Clearing the listener first means any change events caused by the setters below do not
        // reach the fragment; both exits restore it.
        p.setListener(null);
        super.bindView(vh, payloads);

        // A VALUE_CHANGED payload means only the value moved, so the view is redrawn and the rest
        // of the bind is skipped; with no payloads the full bind runs.
        if (payloads.contains(VALUE_CHANGED)) {
            p.invalidate();
            p.setListener(fragment);
            return;
        }

        p.setReadOnly(this.inactive);
        // Example: an inactive row whose adapter selection is true is bound read-only with checked
        // false.
        p.setChecked(!this.inactive && isSelected());
        p.setKey(this.key);
        p.setDescription(summary);
        if (titleRes != 0) {
            p.setTitle3(titleRes);
        }
        if (title != null) {
            p.setTitle2(title);
        }
        if (icon != null) {
            p.setIconDrawable(icon);
        }
        if (summaryRes != 0) {
            p.setFormulaTip(summaryRes);
        }
        p.setGlobal(selected);
        // The drag handle is bound only while the row is draggable.
        if (selected) {
            com.mikepenz.fastadapter_extensions.utilities.DragDropUtil.bindDragHandle(vh, this);
        }
        bindPreference(vh, payloads);
        p.setListener(fragment);
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public final int getLayoutRes() {
        // Every item reports this same layout resource, but the actual view is built by
        // createView.
        return R.layout.kw_preference_value;
    }

    @Override
    public View createView(Context context, @Nullable ViewGroup parent) {
        X v = createPreference();
        // The width fills the RecyclerView and the height wraps the content.
        v.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return v;
    }

    @Override
    public void unbindView(@NonNull SettingViewHolder vh) {
        BasePreferenceView preference = vh.getPreferenceView();
        // The listener is detached so a recycled view stops reporting to the fragment.
        if (preference != null) {
            preference.setListener(null);
        }
        super.unbindView(vh);
    }

    public final T setVisibilityRule(VisibilityRule visibilityRule) {
        this.visibilityRule = visibilityRule;
        return (T) this;
    }

    public final T setInactive() {
        this.inactive = true;
        return (T) this;
    }

    public final T setSelectable(boolean selectable) {
        this.selectable = selectable;
        return (T) this;
    }

    public final T setTitle(String title) {
        this.titleRes = 0;
        this.title = title;
        return (T) this;
    }

    public final T setIcon(com.mikepenz.iconics.typeface.IIcon icon) {
        this.icon = icon;
        return (T) this;
    }

    public final T setSummary(String summary) {
        this.summary = summary;
        return (T) this;
    }

    public final T setSummaryRes(@StringRes int summaryRes) {
        this.summaryRes = summaryRes;
        return (T) this;
    }

    public final T setTitleRes(int titleRes) {
        this.title = null;
        this.titleRes = titleRes;
        return (T) this;
    }

    public final T setEnabled(boolean value) {
        this.enabled = value;
        return (T) this;
    }

    @Override
    public final T withIsDraggable(boolean selected) {
        this.selected = selected;
        return (T) this;
    }

    @Override
    public final T withTouchHelper(androidx.recyclerview.widget.ItemTouchHelper touchHelper) {
        this.touchHelper = touchHelper;
        return (T) this;
    }

    public boolean isFullSpan() {
        return fullSpan;
    }

    public final T setFullSpan() {
        this.fullSpan = true;
        return (T) this;
    }

    protected static class SettingViewHolder extends RecyclerView.ViewHolder {

        public SettingViewHolder(View itemView) {
            super(itemView);
        }

        protected <V extends BasePreferenceView> V getPreferenceView() {
            // The cast is unchecked, so the caller's target type decides it; if the item view is
            // not that preference class, a ClassCastException occurs at the caller's assignment.
            return (V) itemView;
        }

    }
}
