/*
 * Edits a list of animator actions kept as a JSON array string. On create, the saved string is
 * parsed into rows. The add menu opens the dialog seeded from the last saved action, and a row
 * click opens it in editing mode. The dialog's callbacks replace, append or remove rows, after
 * which the list is re-sorted by position and its divider flags recomputed. The save menu
 * serializes the rows in display order and closes the editor.
 */
package org.lansaza.lib.editor.animations;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonSyntaxException;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.fastadapter.IAdapter;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KLog;
import org.lansaza.lockscreen.R;
import org.lansaza.lib.animator.AnimatorAction;
import org.lansaza.lib.editor.dialogs.SearchableListDialog;
import org.lansaza.lib.utils.MenuItemBuilder;

/**
 * Editor for managing {@link org.lansaza.lib.animator.AnimatorAction}
 */
public class AnimatorActionsFragment
        extends SearchableListDialog<AnimatorActionItem>
        implements AnimatorActionDialog.AnimatorActionListener {

    private static final String TAG = KLog.tagFor(AnimatorActionsFragment.class);

    // Last saved action, used as the template when adding a new one
    private AnimatorAction pendingAnimator = new AnimatorAction();

    /**
     * Rows are built in stored order and divider flags are computed on that order without sorting.
     * If parsing throws, a warning is logged and the adapter is still applied with any rows added
     * before the failure.
     */
    private void loadActions() {
        com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<AnimatorActionItem> adapter = new com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<>();
        String val = getSavedValue();
        // A null or empty saved value gives an empty list.
        if (!StringUtils.isEmpty(val)) {
            try {
                AnimatorAction prev = null;
                JsonArray list = KAppUtils.getGson().fromJson(val, JsonArray.class);
                for (int i=0; i<list.size(); i++) {
                    AnimatorAction action = KAppUtils.getGson().fromJson(list.get(i), AnimatorAction.class);
                    AnimatorActionItem item = new AnimatorActionItem(action);
                    // For example, stored positions 0, 0, 50 give flags true, false, true: one
                    // header for 0% and one for 50%.
                    item.setShowDivider(prev == null || prev.getPosition() != action.getPosition());
                    adapter.add(item);
                    prev = action;
                }
            } catch (JsonSyntaxException ex) {
                KLog.warn(TAG, "Invalid JSON array in preference: " + val);
            }
        }
        super.applyAdapter(adapter);
    }

    /**
     * Sorts in place, then flags the first item of each run of equal positions. Collections.sort
     * is stable, so equal positions keep their relative order.
     */
    private void updateEntryFlags(@NonNull List<AnimatorActionItem> list) {
        Collections.sort(list);
        AnimatorAction prev = null;
        for (int i=0; i<list.size(); i++) {
            AnimatorActionItem item = list.get(i);
            item.setShowDivider(prev == null || prev.getPosition() != item.getAnimator().getPosition());
            prev = item.getAnimator();
        }
    }

    @Override
    public void onRemove(int position) {
        if (getAdapter() != null) {
            // The work is done on a separate list, which is then sorted and handed to setItems.
            List<AnimatorActionItem> list = new LinkedList<>();
            list.addAll(getAdapter().getAdapterItems());
            // position is the row index passed through the dialog from onClick, and remove(int)
            // removes by that index.
            list.remove(position);
            updateEntryFlags(list);
            setItems(list);
            updateEmptyState();
        }
    }

    @Override
    public void onSave(@NonNull AnimatorAction action, int position) {
        // Remembered so the next add starts from these values.
        pendingAnimator = action;
        if (getAdapter() != null) {
            int size = getAdapter().getItemCount();
            AnimatorActionItem item = new AnimatorActionItem(action);
            // The -1 used for new actions falls outside 0..size-1 and is appended. A valid index
            // replaces that row.
            if (position >= 0 && position < size) {
                getAdapter().set(position, item);
            } else {
                getAdapter().add(item);
            }
            List<AnimatorActionItem> list = new LinkedList<>();
            list.addAll(getAdapter().getAdapterItems());
            // Re-sorting moves a row whose position changed into its group and keeps headers
            // correct.
            updateEntryFlags(list);
            setItems(list);
            updateEmptyState();
        }
    }

    @Nullable
    @Override
    protected String getHelpUrl() {
        return "https://docs.example/help/animator";
    }

    @Override
    protected boolean isSearchEnabled() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadActions();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItemBuilder builder = new MenuItemBuilder(requireActivity(), menu);
        builder.addIconItem(R.id.action_add, R.string.action_add, CommunityMaterial.Icon.cmd_plus);
        builder.addIconItem(R.id.action_save, R.string.action_save, CommunityMaterial.Icon.cmd_check);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.action_add) {
            // A new action is built from the last saved one and populated with index -1, so onSave
            // appends it.
            AnimatorAction action = new AnimatorAction(pendingAnimator);
            new AnimatorActionDialog.Builder(requireActivity())
                    .setListener(this)
                    .populate(action, -1)
                    .build().show();
            return true;
        } else if (i == R.id.action_save) {
            // Rows are serialized in current adapter order, which is sorted by position after any
            // add, edit or remove.
            JsonArray out = new JsonArray();
            if (getAdapter() != null) {
                for (int r = 0; r < getAdapter().getItemCount(); r++) {
                    out.add(KAppUtils.getGson().toJsonTree(getAdapter().getItem(r).getAnimator()));
                }
            }
            saveValue(out);
            // After saving, the editor closes and the method still returns the superclass result.
            dismiss();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onClick(View view, IAdapter<AnimatorActionItem> adapter, AnimatorActionItem item, int position) {
        // The dialog gets the row's own action, so confirming edits it in place. Editing mode adds
        // the delete button, which reports this position.
        new AnimatorActionDialog.Builder(requireActivity())
                .setListener(this)
                .populate(item.getAnimator(), position)
                .setEditing(true)
                .build().show();
        return true;
    }

    @Override
    public boolean onLongClick(View v, IAdapter<AnimatorActionItem> adapter, AnimatorActionItem item, int position) {
        // Long press is not consumed.
        return false;
    }

    @Override
    protected int getEmptyTextResId() {
        return R.string.dialog_animator_empty_list;
    }

    @Override
    protected String getListKey() {
        return "animator_actions";
    }

    @NonNull
    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // One vertical column of rows.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(requireActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        return linearLayoutManager;
    }
}
