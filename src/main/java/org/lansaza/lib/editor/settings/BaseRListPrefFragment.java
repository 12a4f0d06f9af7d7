package org.lansaza.lib.editor.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.adapters.ItemAdapter;

import java.util.ArrayList;
import java.util.List;

import org.lansaza.lib.editor.preference.BasePreferenceView;
import org.lansaza.lib.editor.preference.PreferenceListener;
import org.lansaza.lib.editor.settings.items.AbstractSettingItem;
import org.lansaza.lib.render.RenderModule;
import org.lansaza.lib.render.RootLayerModule;

/**
 * A settings page shown as a list of rows (see {@link AbstractSettingItem}). Subclasses give the
 * rows; the list shows those whose visibility rule is met, and refreshes them when the module's
 * values change.
 */
public abstract class BaseRListPrefFragment extends BasePrefFragment implements PreferenceListener {

    private final ItemAdapter<AbstractSettingItem> itemAdapter = new ItemAdapter<>();
    private final FastAdapter<AbstractSettingItem> fastAdapter = FastAdapter.with(itemAdapter);
    private final List<AbstractSettingItem> items = new ArrayList<>();
    private RecyclerView list;

    protected abstract List<AbstractSettingItem> createItems();

    /**
     * The prefix of the keys this page edits; changes to other keys don't refresh it. Null for
     * every key.
     */
    @Nullable
    protected String getKeyPrefix() {
        return null;
    }

    /**
     * True when the rows are fixed by code, false when they follow the module's content.
     */
    protected boolean isStatic() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(fastAdapter);
        return list;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reloadItems();
    }

    @Override
    public void onDestroyView() {
        list = null;
        super.onDestroyView();
    }

    /**
     * Makes the rows again and shows them; nothing is made while there is no module.
     */
    protected void reloadItems() {
        items.clear();
        if (getModule() != null) {
            items.addAll(createItems());
        }
        updateItems();
    }

    /**
     * Shows the rows whose visibility rule is met, in their order.
     */
    protected void updateItems() {
        List<AbstractSettingItem> visible = new ArrayList<>();
        for (AbstractSettingItem item : items) {
            if (item.isVisibilityMet()) {
                visible.add(item);
            }
        }
        if (!visible.equals(itemAdapter.getAdapterItems())) {
            itemAdapter.setNewList(visible);
        }
    }

    /**
     * The row of a key, shown or not; null if the page has none.
     */
    @Nullable
    public AbstractSettingItem findItem(String key) {
        for (AbstractSettingItem item : items) {
            if (item.getKey().equals(key)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Redraws the value of a shown row.
     */
    public void refreshItem(AbstractSettingItem item) {
        int position = itemAdapter.getAdapterItems().indexOf(item);
        if (position >= 0) {
            fastAdapter.notifyAdapterItemChanged(position, AbstractSettingItem.VALUE_CHANGED);
        }
    }

    public int getItemCount() {
        return itemAdapter.getAdapterItemCount();
    }

    @Override
    public void onDataChanged2(RenderModule module, String preferenceId) {
        String prefix = getKeyPrefix();
        if (list != null && preferenceId != null && (prefix == null || preferenceId.startsWith(prefix))) {
            list.post(() -> onPreferenceChanged(preferenceId));
        }
    }

    /**
     * A value of this page changed: its row is redrawn, and the rows shown follow the rules again.
     */
    protected void onPreferenceChanged(@NonNull String key) {
        if (list == null) {
            return;
        }
        AbstractSettingItem item = findItem(key);
        if (item != null) {
            refreshItem(item);
        }
        updateItems();
    }

    @Override
    public void onPreferenceClicked(BasePreferenceView preference) {
    }

    @Override
    public void onGlobalToggled(BasePreferenceView preference, boolean checked) {
        AbstractSettingItem item = findItem(preference.getKey());
        if (item != null) {
            item.withSetSelected(checked);
        }
    }

    protected boolean isRootModule() {
        return getModule() instanceof RootLayerModule;
    }

    /**
     * True when the module sits in a layer other than the root.
     */
    protected boolean isInsideLayer() {
        return getModule() != null && getModule().getParent() != null && !isOnRoot();
    }
}
