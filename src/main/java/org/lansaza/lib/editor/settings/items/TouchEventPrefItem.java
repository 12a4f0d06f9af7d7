/*
 * A list row for one touch event of a module, keyed by its index. It is titled with the event
 * type's label and passes the index and event to the TouchEventPreference both when the view is
 * created and on every bind.
 */
package org.lansaza.lib.editor.settings.items;

import androidx.annotation.NonNull;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.lansaza.lib.R;
import org.lansaza.lib.editor.preference.TouchEventPreference;
import org.lansaza.lib.editor.settings.BaseRListPrefFragment;
import org.lansaza.lib.render.TouchEvent;

public class TouchEventPrefItem extends AbstractSettingItem<TouchEventPrefItem, TouchEventPreference> {

    private final TouchEvent touchEvent;
    private final int index;

    public TouchEventPrefItem(@NonNull BaseRListPrefFragment fragment,
                              @NonNull TouchEvent touchEvent, int index) {
        // The key is the index as a string, which keeps one key per event position.
        super(fragment, String.valueOf(index));
        this.touchEvent = touchEvent;
        this.index = index;
    }

    /**
     * Strips spaces only, at both ends of the type label, so other whitespace stays.
     */
    private String getEventLabel() {
        return StringUtils.strip(touchEvent.getType().label(getContext()), " ");
    }

    @NonNull
    @Override
    public TouchEventPreference createPreference() {
        return createPreferenceBuilder().touchEventPreference(getKey())
                .setEventIndex(index)
                .setTouchEvent(touchEvent)
                .setIconDrawable(CommunityMaterial.Icon.cmd_mouse)
                .setTitle2(getEventLabel());
    }

    /**
     * Sets the index, event and label again on each bind, so a view that is reused shows this
     * row's event and not one it showed before.
     */
    @Override
    protected void bindPreference(SettingViewHolder holder, List<Object> payloads) {
        ((TouchEventPreference) holder.getPreferenceView())
                .setEventIndex(index)
                .setTouchEvent(touchEvent)
                .setTitle2(getEventLabel());
    }

    @Override
    public int getType() {
        return R.id.action_play;
    }
}
