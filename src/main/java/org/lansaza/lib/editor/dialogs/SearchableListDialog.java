/*
 * Base for editor dialogs that show a searchable, sortable list of FastAdapter items in a
 * RecyclerView. Subclasses supply the layout manager, a list key and whether search is on, and
 * hand over their items with setItems, which sorts them by the last chosen sort and installs the
 * adapter. The chosen sort index and the first visible position are kept in EditorPrefs under keys
 * built from the list key, so they carry over between openings. The options menu's search view
 * filters the adapter through setSearchQuery.
 */
package org.lansaza.lib.editor.dialogs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.fastadapter.IItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.lansaza.lockscreen.R;
import org.lansaza.lib.EditorPrefs;
import org.lansaza.lib.KLog;
import org.lansaza.lib.editor.EditorDialogHost;
import org.lansaza.lib.utils.MathUtils;
import org.lansaza.lib.utils.MenuItemBuilder;

public abstract class SearchableListDialog<Item extends IItem & Comparable> extends BaseListDialog
        implements com.mikepenz.fastadapter.listeners.OnClickListener<Item>,
        com.mikepenz.fastadapter.listeners.OnLongClickListener<Item>,
        SearchView.OnQueryTextListener,
        SearchView.OnCloseListener,
        View.OnClickListener,
        EditorDialogHost {

    private static final String TAG = KLog.tagFor(SearchableListDialog.class);
    /**
     * Bundle key for the layout manager's saved state; the other two keys are suffixes of
     * preference keys.
     */
    private static final String KEY_LIST_STATE = "list_state";
    private static final String KEY_LAST_SORT = "last_sort";
    private static final String KEY_LAST_OFFSET = "last_offset";
    /**
     * Filled by addSortOptions in onCreate; a stored sort index is a position in this list.
     */
    private final LinkedList<SortOption<Item>> sortOptions = new LinkedList<>();
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private View progressView;
    private TextView emptyView;
    private String searchQuery;
    private Parcelable listState;
    private com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<Item> adapter;
    private MenuItem searchMenuItem;
    private Menu optionsMenu;

    /**
     * Reads the stored sort index, using 0 when it is missing or not a number, and clamps it to
     * the range of sortOptions: with three options, a stored "7" becomes 2.
     */
    private int getLastSortIndex() {
        return MathUtils.clampInt(0, sortOptions.size() - 1, MathUtils.parseIntOr(getPref(KEY_LAST_SORT, "0"), 0));
    }
    /**
     * With list key "fonts", key "last_sort" becomes "list_dialog_fonts_last_sort", so each
     * subclass keeps its own settings.
     */
    private String buildPrefKey(String key) {
        return String.format("list_dialog_%s_%s", getListKey(), key);
    }

    @NonNull
    private String[] getSortNames() {
        ArrayList<String> sortNames = new ArrayList<>();
        for (SortOption<Item> option : sortOptions) {
            sortNames.add(option.getLabel());
        }
        return sortNames.toArray(new String[sortNames.size()]);
    }

    /**
     * Stores the choice, resets the search to the default query, then re-sorts the adapter's items
     * and sets them back so the new order shows from the top.
     */
    private boolean onSortSelected(MaterialDialog dialog, View view, int which, CharSequence text) {
        putPref(KEY_LAST_SORT, Integer.toString(which));
        setSearchQuery(getDefaultQuery());

        if (adapter == null) {
            return true;
        }
        List<Item> items = adapter.getAdapterItems();
        sortOptions.get(which).sort(items);
        adapter.set(items);
        recyclerView.getLayoutManager().scrollToPosition(0);
        return true;
    }

    /**
     * Scrolls to the first visible position saved by saveScrollOffset; 0 when nothing is stored.
     */
    private void restoreScrollOffset() {
        int offset = MathUtils.parseIntOr(getPref(KEY_LAST_OFFSET, "0"), 0);
        if (recyclerView != null) {
            recyclerView.getLayoutManager().scrollToPosition(offset);
        }

    }

    private void saveScrollOffset() {
        int offset = 0;
        // GridLayoutManager extends LinearLayoutManager, so grids are covered too; any other
        // layout manager stores 0.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            offset = layoutManager.findFirstVisibleItemPosition();
        } else {
            KLog.warn(TAG, "Unable to get offset from layout manager: " + recyclerView.getLayoutManager());
        }

        putPref(KEY_LAST_OFFSET, Integer.toString(offset));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens a single-choice dialog of the sort labels with the current sort pre-selected.
        if (item.getItemId() == R.id.action_sort) {
            new MaterialDialog.Builder(getEditorActivity()).title(R.string.action_sort)
                    .negativeText(R.string.action_cancel)
                    .items(getSortNames())
                    .itemsCallbackSingleChoice(getLastSortIndex(), this::onSortSelected)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes the item from the adapter's list and sets the list back so the view updates.
     */
    protected final void removeItem(Item item) {
        if (adapter != null) {
            List<Item> items = adapter.getAdapterItems();
            items.remove(item);
            adapter.set(items);
        }
    }

    @Nullable
    protected final com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<Item> getAdapter() {
        return adapter;
    }

    protected String getDefaultQuery() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the layout state read in onViewStateRestored.
        if (listState != null && layoutManager != null) {
            layoutManager.onRestoreInstanceState(listState);
        }
    }

    @StringRes
    protected int getEmptyTextResId() {
        return R.string.load_preset_search_empty;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (layoutManager != null) {
            // The state is also kept in listState so onResume can apply it.
            outState.putParcelable(KEY_LIST_STATE, listState = layoutManager.onSaveInstanceState());
        }
    }

    protected final String getSearchQuery() {
        return searchQuery;
    }

    @NonNull
    protected abstract RecyclerView.LayoutManager createLayoutManager();

    protected final String getPref(String key, String def) {
        return EditorPrefs.getInstance(getContext()).getString(buildPrefKey(key), def);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable(KEY_LIST_STATE);
            if (layoutManager != null) {
                layoutManager.onRestoreInstanceState(listState);
            }
        }
    }

    protected abstract String getListKey();

    protected abstract boolean isSearchEnabled();

    protected boolean hasSort() {
        return false;
    }

    /**
     * Sets the current items back into the adapter, so a subclass that changed items in place can
     * redraw them.
     */
    protected final void refreshItems() {
        if (adapter != null) {
            adapter.set(adapter.getAdapterItems());
        }
    }

    /**
     * Needs applyAdapter to have run, since it reads the adapter's count; shows the list or the
     * empty text, never both.
     */
    protected final void updateEmptyState() {
        recyclerView.setVisibility(adapter.getAdapterItemCount() > 0 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(adapter.getAdapterItemCount() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Adds three default sorts: the items' natural order, that order reversed, and a shuffle. The
     * stored sort index is a position in this list, so overrides need to add options in a fixed
     * order.
     */
    protected void addSortOptions(LinkedList<SortOption<Item>> sortOptions) {
        sortOptions.add(new SortOption<Item>(getString(R.string.sort_alpha)) {
            @Override
            protected void sort(List<Item> items) {
                Collections.sort(items);
            }
        });
        sortOptions.add(new SortOption<Item>(getString(R.string.sort_alphar)) {
            @Override
            protected void sort(List<Item> items) {
                Collections.sort(items);
                Collections.reverse(items);
            }
        });
        sortOptions.add(new SortOption<Item>(getString(R.string.sort_random)) {
            @Override
            protected void sort(List<Item> items) {
                Collections.shuffle(items);
            }
        });
    }

    /**
     * Called at the end of onCreateView once the list, empty text and progress views exist, so an
     * override can start loading and later call setItems.
     */
    protected void onContentReady() {

    }

    protected final void putPref(String key, String value) {
        EditorPrefs.getInstance(getContext()).setString(buildPrefKey(key), value);
    }

    /**
     * Does nothing when the view is gone. Items are sorted with the stored sort and the saved
     * scroll position is applied before the adapter is installed; updateEmptyState then replaces
     * the INVISIBLE list from onCreateView with a visible list or the empty text.
     */
    protected final void applyAdapter(@NonNull com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<Item> adapter) {
        if (getView() == null) {
            return;
        }

        progressView.setVisibility(View.GONE);
        sortOptions.get(getLastSortIndex()).sort(adapter.getAdapterItems());
        restoreScrollOffset();
        this.adapter = adapter;
        this.adapter.withOnClickListener(this);
        this.adapter.withOnLongClickListener(this);
        recyclerView.setAdapter(this.adapter);
        updateEmptyState();
    }

    protected final void setSearchQuery(@Nullable String searchQuery) {
        // Empty or null input means the default query, and the adapter is filtered only when the
        // query changes. With a null default, typing and then clearing the box filters with null
        // once, and a second empty string does nothing.
        if (StringUtils.isEmpty(searchQuery)) {
            searchQuery = getDefaultQuery();
        }
        if (!StringUtils.equals(this.searchQuery, searchQuery)) {
            this.searchQuery = searchQuery;
            if (adapter != null) {
                adapter.filter(searchQuery);
            }
        }
    }

    protected final void setItems(List<Item> items) {
        com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<Item> adapter = new com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<>();
        adapter.add(items);
        applyAdapter(adapter);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        setSearchQuery(s);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        setSearchQuery(s);
        return false;
    }

    @Override
    public final void onClick(View v) {
        // Opening the search view here and closing it below call
        // MenuItemBuilder.setShowAsActionExcept with false and true for the other menu items.
        if (v.getId() == R.id.action_search) {
            MenuItemBuilder.setShowAsActionExcept(optionsMenu, R.id.action_search, false);
        }
    }

    @Override
    public boolean onClose() {
        MenuItemBuilder.setShowAsActionExcept(optionsMenu, R.id.action_search, true);
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Cleared before filling so a second onCreate on the same instance doesn't add the
        // defaults twice.
        sortOptions.clear();
        addSortOptions(sortOptions);
    }

    @Override
    public boolean onBackPressed() {
        // Back first clears an active search and is consumed. Only when the default query is
        // showing does it save the scroll position and return false.
        if (!StringUtils.equals(getSearchQuery(), getDefaultQuery())) {
            setSearchQuery(getDefaultQuery());
            if (searchMenuItem != null) {
                searchMenuItem.collapseActionView();
                ((SearchView) searchMenuItem.getActionView()).setQuery("", false);
                ((SearchView) searchMenuItem.getActionView()).setIconified(true);
            }
            return true;
        }
        saveScrollOffset();
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        optionsMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);

        MenuItemBuilder builder = new MenuItemBuilder(getEditorActivity(), menu);

        if (isSearchEnabled()) {
            builder.addIconItem(R.id.action_search, R.string.action_search, CommunityMaterial.Icon.cmd_magnify);
            searchMenuItem = menu.findItem(R.id.action_search);
            // A fresh SearchView for each menu creation, wired to this dialog for text changes,
            // expansion and closing.
            searchMenuItem.setActionView(new SearchView(getEditorActivity()));
            SearchView searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setOnQueryTextListener(this);
            searchView.setOnSearchClickListener(this);
            searchView.setOnCloseListener(this);
        }

        // The sort item appears only when hasSort is true; applyAdapter applies the stored sort
        // either way.
        if (hasSort()) {
            builder.addIconItem(R.id.action_sort, R.string.action_sort, CommunityMaterial.Icon.cmd_sort);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is created, and applyAdapter then returns early because
        // getView is null.
        if (container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.kw_fragment_recycler_list, container, false);

        emptyView = (TextView) view.findViewById(R.id.text);
        emptyView.setText(getEmptyTextResId());

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        layoutManager = createLayoutManager();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        progressView = view.findViewById(R.id.progress);
        progressView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);

        onContentReady();

        return view;
    }

    /**
     * Saves the first visible position so the next opening of this list starts there.
     */
    @Override
    protected void dismiss() {
        saveScrollOffset();
        super.dismiss();
    }

    /**
     * A labelled in-place sort over the adapter's items; the label is what the sort dialog lists.
     */
    protected abstract static class SortOption<Item> {

        private final String label;

        protected SortOption(String label) {
            this.label = label;
        }

        protected abstract void sort(List<Item> items);

        protected final String getLabel() {
            return label;
        }
    }
}
