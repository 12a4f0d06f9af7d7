/*
 * Shows the module's touch events as an editable list, one TouchEventPrefItem per event, numbered
 * by its index. The add menu action creates an event in the module and appends a matching item.
 * Removal deletes the checked events from the module by position. The list is not static, and when
 * there are no events it shows the touch empty hint.
 */
package org.lansaza.lib.editor.settings;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.ArrayList;
import java.util.List;

import org.lansaza.lib.R;
import org.lansaza.lib.KLog;
import org.lansaza.lib.editor.settings.items.AbstractSettingItem;
import org.lansaza.lib.editor.settings.items.TouchEventPrefItem;
import org.lansaza.lib.render.TouchEvent;
import org.lansaza.lib.utils.MenuItemBuilder;

public class EventListPrefFragment extends BaseRListPrefFragment {
    private static final String TAG = KLog.tagFor(EventListPrefFragment.class);

    @Override
    protected boolean isStatic() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            TouchEvent event = getModule().addTouchEvent();
            // getItemCount() is read before addItem, so with three items present the new item gets
            // index 3. This matches the numbering createItems gives the events.
            addItem(new TouchEventPrefItem(this, event, getItemCount()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getEmptyHintResId() {
        return R.string.list_empty_hint_touch;
    }

    @Override
    protected List<AbstractSettingItem> createItems() {
        ArrayList<AbstractSettingItem> componentItems = new ArrayList<>();

        List<TouchEvent> events = getModule().getTouchEvents();
        // A null or empty event list yields an empty item list, which leaves the empty hint in
        // place.
        if (events != null && events.size() > 0) {
            for( int i=0; i<events.size(); i++) {
                componentItems.add(new TouchEventPrefItem(this, events.get(i), i));
            }
        }

        return componentItems;
    }

    @Override
    protected void removeItems(String[] checked) {
        // Positions are removed from the last one first, so each removal leaves the lower
        // positions still waiting in the loop unchanged.
        for( int itemKey: positionsFromLast(checked)) {
            getModule().removeTouchEvent(itemKey);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        new MenuItemBuilder(requireActivity(), menu)
                .addIconItem(R.id.action_add, R.string.action_add, CommunityMaterial.Icon.cmd_plus);
    }

    @Override
    protected boolean canAddItems() {
        return true;
    }
}
