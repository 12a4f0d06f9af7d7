/*
 * Collects the touch shortcuts found in the edited module tree into a list that cannot be added to
 * or sorted. createItems starts at getModule() and walks LayerModule children recursively, adding
 * one TouchActionPrefItem per module that has an intent action. Picking a single item opens the
 * module settings for that event's module, and any change in selection passes the selected items'
 * modules to the editor activity.
 */
package org.lansaza.lib.editor.settings;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.lansaza.lib.KLog;
import org.lansaza.lib.R;
import org.lansaza.lib.editor.ModulePrefsFragment;
import org.lansaza.lib.editor.settings.items.AbstractSettingItem;
import org.lansaza.lib.editor.settings.items.TouchActionPrefItem;
import org.lansaza.lib.options.TouchAction;
import org.lansaza.lib.render.LayerModule;
import org.lansaza.lib.render.RenderModule;
import org.lansaza.lib.render.TouchEvent;

public class ShortcutListPrefFragment extends BaseRListPrefFragment {

    private static final String TAG = KLog.tagFor(ShortcutListPrefFragment.class);

    /**
     * Depth-first: a module's own shortcut is added before those of its children, so parents
     * precede their descendants in the list.
     */
    private void addTouchShortcuts(List<AbstractSettingItem> out, RenderModule module) {
        List<TouchEvent> touchEvents = module.getTouchEvents();
        if (touchEvents != null) {
            for (TouchEvent e : touchEvents) {
                if (e.getAction().isIntent()) {
                    final TouchAction action = e.getAction();
                    final int actionType;
                    // Maps the action to a type code: LAUNCH_SHORTCUT gives 2, LAUNCH_ACTIVITY
                    // gives 1, and any other intent action gives 0.
                    if (action == TouchAction.LAUNCH_SHORTCUT) {
                        actionType = 2;
                    } else {
                        actionType = action == TouchAction.LAUNCH_ACTIVITY ? 1 : 0;
                    }
                    // The id is the list size before insertion, so ids run "0", "1", "2" in
                    // traversal order; with two items already added the new id is "2".
                    out.add(new TouchActionPrefItem(this, Integer.toString(out.size()))
                            .setActionType(actionType)
                            .setTouchEvent(e)
                            .setTitle(module.getTitle()));
                    // Only the first intent action of each module is listed
                    break;
                }
            }
        }
        // Children of a LayerModule are visited even when the layer itself had no intent action.
        if (module instanceof LayerModule) {
            for (RenderModule m : ((LayerModule) module).getChildModules()) {
                addTouchShortcuts(out, m);
            }
        }
    }

    @Override
    protected boolean isSingleItemSelection(@NonNull String[] nodeIds) {
        // Exactly one id counts as a single selection; an empty array does not.
        return nodeIds.length == 1;
    }

    @Override
    protected boolean canAddItems() {
        return false;
    }

    @Override
    protected boolean isSortable() {
        return false;
    }

    @Override
    protected int getEmptyHintResId() {
        return R.string.list_empty_hint_shortcuts;
    }

    @Override
    protected List<AbstractSettingItem> createItems() {
        List<AbstractSettingItem> list = new ArrayList<>();

        addTouchShortcuts(list, getModule());

        return list;
    }

    @Override
    protected void onItemSelected(String nodeId) {
        // The cast holds because createItems adds only TouchActionPrefItem objects; an unknown id
        // yields null and nothing opens.
        TouchActionPrefItem item = (TouchActionPrefItem) findItem(nodeId);
        if (item != null) {
            TouchEvent event = item.getTouchEvent();
            if (event != null && event.getModule() != null) {
                getEditorActivity().buildFragment(ModulePrefsFragment.class, event.getModule()).show();
            }
        }
    }

    @Override
    protected void onSelectionChanged(@NonNull String[] nodeIds) {
        // Items whose event or module is null are skipped, so the array can be shorter than
        // nodeIds, and an empty selection sends an empty array.
        List<RenderModule> list = new ArrayList<>();
        for (String id : nodeIds) {
            TouchActionPrefItem item = (TouchActionPrefItem) findItem(id);
            if (item != null) {
                TouchEvent event = item.getTouchEvent();
                if (event != null && event.getModule() != null) {
                    list.add(event.getModule());
                }
            }
        }
        getEditorActivity().setSelectedModules(list.toArray(new RenderModule[list.size()]));
    }


}
