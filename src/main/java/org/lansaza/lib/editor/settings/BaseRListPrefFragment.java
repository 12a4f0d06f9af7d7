/*
 * Base for settings pages that show rows in a RecyclerView. The subclass builds every row in
 * createItems(); the page keeps all of them and passes to the adapter only those whose visibility
 * rule holds. Changes to module values arrive through onDataChanged, are filtered by key prefix
 * and posted to the list. They then either rebuild the rows or redraw one row, depending on
 * isStatic() and on whether a drag is running. Checking rows opens an action mode whose menu the
 * subclass shapes through its hooks. Ending that mode always clears the selection.
 */
package org.lansaza.lib.editor.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.adapters.ItemAdapter;
import com.mikepenz.fastadapter_extensions.drag.ItemTouchCallback;
import com.mikepenz.fastadapter_extensions.drag.SimpleDragCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.lansaza.lib.R;
import org.lansaza.lib.editor.preference.BasePreferenceView;
import org.lansaza.lib.editor.preference.PreferenceListener;
import org.lansaza.lib.editor.settings.items.AbstractSettingItem;
import org.lansaza.lib.render.RenderModule;
import org.lansaza.lib.render.RootLayerModule;
import org.lansaza.lib.utils.MenuItemBuilder;

/**
 * A settings page shown as a list of rows (see {@link AbstractSettingItem}). Subclasses give the
 * rows; the list shows those whose visibility rule is met, and refreshes them when the module's
 * values change.
 */
public abstract class BaseRListPrefFragment extends BasePrefFragment implements PreferenceListener {

    /**
     * Holds only the rows shown now; its positions are what drag and refresh calls use.
     */
    private final ItemAdapter<AbstractSettingItem> itemAdapter = new ItemAdapter<>();
    private final FastAdapter<AbstractSettingItem> fastAdapter = FastAdapter.with(itemAdapter);
    /**
     * Every row the subclass made, shown or hidden, in page order; selection and lookups walk this
     * list.
     */
    private final List<AbstractSettingItem> items = new ArrayList<>();
    /**
     * Null before onCreateView and after onDestroyView; posted changes check it to skip work once
     * the view is gone.
     */
    private RecyclerView list;
    private TextView emptyHint;
    private ItemTouchHelper touchHelper;
    /**
     * Non-null only while the bar for checked rows is open.
     */
    private ActionMode actionMode;
    // True while a drag moves rows: the rows, already in the module's order, aren't made again
    private boolean dragging;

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
        FrameLayout frame = new FrameLayout(inflater.getContext());
        list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(fastAdapter);
        frame.addView(list);
        emptyHint = new TextView(inflater.getContext());
        emptyHint.setPadding(48, 48, 48, 48);
        // Added after the list, so the hint is drawn on top of it.
        frame.addView(emptyHint);
        if (isSortable()) {
            // Rows move by their drag handle; a long press checks a row
            SimpleDragCallback dragCallback = new SimpleDragCallback(new ItemTouchCallback() {
                @Override
                public boolean itemTouchOnMove(int oldPosition, int newPosition) {
                    // Called for each step of a drag, before the drop.
                    dragging = true;
                    onItemMoved(oldPosition, newPosition);
                    return true;
                }

                @Override
                public void itemTouchDropped(int oldPosition, int newPosition) {
                    dragging = false;
                }
            });
            // Drag starts only from a row's handle, because reloadItems gives every row this touch
            // helper.
            dragCallback.setIsDragEnabled(false);
            touchHelper = new ItemTouchHelper(dragCallback);
            touchHelper.attachToRecyclerView(list);
        }
        return frame;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Built once the views exist, so updateItems can set the empty hint.
        reloadItems();
    }

    @Override
    public void onDestroyView() {
        if (actionMode != null) {
            // Finishing the bar ends in onDestroyActionMode, which clears the checked rows.
            actionMode.finish();
        }
        list = null;
        emptyHint = null;
        super.onDestroyView();
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem add = menu.findItem(R.id.action_add);
        if (add != null) {
            // Pages that do not create the add item are left alone.
            add.setVisible(canAddItems());
        }
    }

    /**
     * The text shown while no row is shown; 0 for none.
     */
    protected int getEmptyHintResId() {
        return 0;
    }

    /**
     * Whether the page's "add" action is offered.
     */
    protected boolean canAddItems() {
        return true;
    }

    /**
     * Whether rows can be dragged to another place (see {@link #onItemMoved(int, int)}).
     */
    protected boolean isSortable() {
        return true;
    }

    protected boolean supportsRename() {
        return false;
    }

    /**
     * Whether checked rows can be copied to the clipboard (see {@link #onCopy(String[], boolean)}).
     */
    protected boolean allowsCopy() {
        return false;
    }

    /**
     * Puts the content of the given rows on the clipboard; cut when isCut.
     */
    protected void onCopy(String[] keys, boolean isCut) {
    }

    /**
     * Whether the page's rows may be searched, filtered or reset to their defaults.
     */
    protected boolean isSearchable() {
        return false;
    }

    protected boolean isFilterable() {
        return false;
    }

    protected boolean isResettable() {
        return false;
    }

    /**
     * Whether the editor's preview follows the rows of this page.
     */
    protected boolean supportsPreview() {
        return true;
    }

    /**
     * True when the selection counts as one item, for the actions that work on one item.
     */
    protected boolean isSingleItemSelection(@NonNull String[] keys) {
        return keys.length == 1;
    }

    /**
     * Whether more than one row may be checked at once.
     */
    protected boolean allowsMultiSelect() {
        return false;
    }

    /**
     * Whether the bar offers to paste onto the checked rows.
     */
    protected boolean allowsPaste() {
        return false;
    }

    /**
     * Whether the bar offers to edit a checked row and to toggle the formula of the checked rows.
     */
    protected boolean isEditable() {
        return false;
    }

    /**
     * The items of the bar shown while rows are checked.
     */
    protected void addMenuActions(MenuItemBuilder builder) {
        builder.addIconItem(R.id.action_rename, R.string.action_rename, CommunityMaterial.Icon.cmd_rename_box);
        builder.addIconItem(R.id.action_copy, R.string.action_copy, CommunityMaterial.Icon.cmd_content_copy);
        builder.addIconItem(R.id.action_edit, R.string.action_edit, CommunityMaterial.Icon.cmd_pencil);
        builder.addIconItem(R.id.action_formula, R.string.action_formula, CommunityMaterial.Icon.cmd_calculator);
        builder.addIconItem(R.id.action_remove, R.string.editor_settings_remove, CommunityMaterial.Icon.cmd_delete);
    }

    /**
     * Shows the bar's items that apply to the checked rows.
     */
    protected void onPrepareActions(Menu menu, String[] selected) {
        // Rename and edit act on selected[0], so they are offered only for a single-item
        // selection.
        menu.findItem(R.id.action_rename).setVisible(supportsRename() && isSingleItemSelection(selected));
        menu.findItem(R.id.action_copy).setVisible(allowsCopy());
        MenuItem paste = menu.findItem(R.id.action_paste);
        if (paste != null) {
            paste.setVisible(allowsPaste());
        }
        menu.findItem(R.id.action_edit).setVisible(isEditable() && isSingleItemSelection(selected));
        menu.findItem(R.id.action_formula).setVisible(isEditable());
    }

    /**
     * An item of the bar that the page added was tapped; true when handled.
     */
    protected boolean onMenuAction(int menuId, String[] keys) {
        return false;
    }

    /**
     * Opens the editor of a checked global.
     */
    protected void editGlobal(String key) {
    }

    /**
     * Flips one toggle of a checked global.
     */
    protected void toggleGlobal(String key, int flag) {
    }

    /**
     * Modules were added to the page's layer.
     */
    protected void onModulesAdded(String[] moduleIds) {
    }

    /**
     * The folder shown changed.
     */
    protected void onFolderChanged(@NonNull String newFolder) {
    }

    /**
     * The module's content changed outside the list: the rows shown follow their rules again.
     */
    protected void notifyContentChanged() {
        updateItems();
    }

    /**
     * A row was dragged from one place to another.
     */
    protected void onItemMoved(int from, int to) {
        // Positions are shown positions, but items also holds hidden rows, so the moved row is
        // placed next to its target row instead of at index to.
        List<AbstractSettingItem> shown = itemAdapter.getAdapterItems();
        AbstractSettingItem moved = shown.get(from);
        AbstractSettingItem target = shown.get(to);
        itemAdapter.move(from, to);
        items.remove(moved);
        int at = items.indexOf(target);
        // Example: shown [A,B,C], items [A,H,B,C] with H hidden. Moving 0 to 2 removes A, finds C
        // at 2 and inserts after it, giving [H,B,C,A]. Moving 2 to 0 removes C, finds A at 0 and
        // inserts before it.
        items.add(to > from ? at + 1 : at, moved);
    }

    /**
     * A row was tapped.
     */
    protected void onItemSelected(String key) {
    }

    /**
     * The checked rows changed.
     */
    protected void onSelectionChanged(@NonNull String[] keys) {
    }

    protected void onRename(String key) {
    }

    /**
     * Removes the given rows' content from the module.
     */
    protected void removeItems(String[] keys) {
    }

    /**
     * The positions that the keys of rows numbered by position name, the highest first: removed
     * in that order, the positions left stay valid. A key that is not a number throws before any
     * is removed.
     */
    protected static List<Integer> positionsFromLast(String[] keys) {
        List<Integer> positions = new ArrayList<>();
        for (String key : keys) {
            positions.add(Integer.parseInt(key));
        }
        // Example: keys "1","3","0" give [3,1,0].
        Collections.sort(positions, Collections.reverseOrder());
        return positions;
    }

    /**
     * The keys of the checked rows, in list order.
     */
    protected String[] getSelectedKeys() {
        List<String> keys = new ArrayList<>();
        // Hidden rows that are still checked are included.
        for (AbstractSettingItem item : items) {
            if (item.isSelected()) {
                keys.add(item.getKey());
            }
        }
        return keys.toArray(new String[0]);
    }

    private void clearSelection() {
        for (AbstractSettingItem item : items) {
            if (item.isSelected()) {
                item.withSetSelected(false);
                // Redraws each row that was checked; the full notify below then rebinds the rest.
                refreshItem(item);
            }
        }
        fastAdapter.notifyAdapterDataSetChanged();
        // Listeners always hear of an empty selection, even if nothing was checked.
        onSelectionChanged(new String[0]);
    }

    /**
     * While rows are checked the bar offers to remove them (and to rename one, where the page
     * renames).
     */
    private void updateActionMode(String[] keys) {
        if (keys.length == 0) {
            if (actionMode != null) {
                // Finishing leads to onDestroyActionMode, which nulls the field and clears the
                // selection.
                actionMode.finish();
            }
            return;
        }
        // Without an AppCompatActivity no bar is shown, but the selection is still kept.
        if (actionMode == null && getActivity() instanceof AppCompatActivity) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    addMenuActions(new MenuItemBuilder(requireContext(), menu));
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Run again on every invalidate(), so the items always match the rows checked
                    // now.
                    onPrepareActions(menu, getSelectedKeys());
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    String[] selected = getSelectedKeys();
                    if (item.getItemId() == R.id.action_rename) {
                        onRename(selected[0]);
                    } else if (item.getItemId() == R.id.action_copy) {
                        onCopy(selected, false);
                    } else if (item.getItemId() == R.id.action_edit) {
                        editGlobal(selected[0]);
                    } else if (item.getItemId() == R.id.action_formula) {
                        for (String key : selected) {
                            // Each checked row is toggled on its own.
                            toggleGlobal(key, 10);
                        }
                    } else if (item.getItemId() == R.id.action_remove) {
                        removeItems(selected);
                        mode.finish();
                        // Rows are rebuilt from the module after removal. The bar is already
                        // finished, which is why this branch returns before the common finish
                        // below.
                        reloadItems();
                        return true;
                    } else {
                        // The result is not used; the bar closes whether or not the page handled
                        // the item.
                        onMenuAction(item.getItemId(), selected);
                    }
                    mode.finish();
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Nulled before the selection is cleared, so the next check can open a new
                    // bar.
                    actionMode = null;
                    clearSelection();
                }
            });
        } else if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    /**
     * Makes the rows again and shows them; nothing is made while there is no module.
     */
    protected void reloadItems() {
        items.clear();
        // A page without a module shows no rows and, if it has one, its empty hint.
        if (getModule() != null) {
            items.addAll(createItems());
        }
        if (touchHelper != null) {
            for (AbstractSettingItem item : items) {
                // Every row gets the helper, so its drag handle can start a drag.
                item.withTouchHelper(touchHelper).withIsDraggable(true);
            }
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
        // The adapter list is replaced only when the shown rows differ, so an unchanged list is
        // not bound again.
        if (!visible.equals(itemAdapter.getAdapterItems())) {
            itemAdapter.setNewList(visible);
        }
        if (emptyHint != null) {
            int hint = getEmptyHintResId();
            // The hint shows only when no row is visible and the page has a text for it.
            emptyHint.setVisibility(visible.isEmpty() && hint != 0 ? View.VISIBLE : View.GONE);
            if (hint != 0) {
                emptyHint.setText(hint);
            }
        }
    }

    /**
     * The row of a key, shown or not; null if the page has none.
     */
    @Nullable
    public AbstractSettingItem findItem(String key) {
        for (AbstractSettingItem item : items) {
            // Also finds hidden rows, so their state can still be set while they are not shown.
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
        // A hidden row has no shown position and is not redrawn; updateItems binds it when it
        // appears.
        int position = itemAdapter.getAdapterItems().indexOf(item);
        if (position >= 0) {
            // The VALUE_CHANGED payload lets the row redraw its value without a full rebind.
            fastAdapter.notifyAdapterItemChanged(position, AbstractSettingItem.VALUE_CHANGED);
        }
    }

    /**
     * Adds a row at the end of the page.
     */
    public void addItem(AbstractSettingItem item) {
        items.add(item);
        updateItems();
    }

    public int getItemCount() {
        return itemAdapter.getAdapterItemCount();
    }

    @Override
    public void onDataChanged(RenderModule module, String preferenceId) {
        String prefix = getKeyPrefix();
        // Changes without an id, or outside the page's prefix, are ignored. Example: with prefix
        // "anim_", the key "anim_0" passes and "text" does not.
        if (list != null && preferenceId != null && (prefix == null || preferenceId.startsWith(prefix))) {
            // Posted to the list's queue, so the change is handled on the UI thread after the
            // current pass.
            list.post(() -> onPreferenceChanged(preferenceId));
        }
    }

    /**
     * A value of this page changed: its row is redrawn, and the rows shown follow the rules again.
     * A page whose rows follow the module's content makes them again.
     */
    protected void onPreferenceChanged(@NonNull String key) {
        // The view may be destroyed between posting the change and running it.
        if (list == null) {
            return;
        }
        // Rebuilding mid-drag would replace the rows being moved, so a running drag falls back to
        // the redraw below.
        if (!isStatic() && !dragging) {
            reloadItems();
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
        onItemSelected(preference.getKey());
    }

    @Override
    public void onGlobalToggled(BasePreferenceView preference, boolean checked) {
        if (checked && !allowsMultiSelect()) {
            // In single-select pages the previous row is unchecked first; listeners then hear an
            // empty selection before the new one.
            clearSelection();
        }
        AbstractSettingItem item = findItem(preference.getKey());
        if (item != null) {
            item.withSetSelected(checked);
        }
        String[] keys = getSelectedKeys();
        onSelectionChanged(keys);
        // An empty selection closes the bar; any other selection opens or refreshes it.
        updateActionMode(keys);
    }

    protected boolean isRootModule() {
        // True only when the edited module is the root layer.
        return getModule() instanceof RootLayerModule;
    }

    /**
     * True when the module sits in a layer other than the root.
     */
    protected boolean isInsideLayer() {
        return getModule() != null && getModule().getParent() != null && !isOnRoot();
    }
}
