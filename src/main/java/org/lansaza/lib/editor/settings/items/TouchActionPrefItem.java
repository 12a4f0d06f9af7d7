/*
 * A row that shows an IntentPreference. It passes the preference a picker code and a touch event,
 * and fills in a default icon and title based on that code. Code 1 means an activity, code 2 a
 * shortcut, and any other value an app. Defaults apply only where the caller has not set its own
 * icon or title.
 */
package org.lansaza.lib.editor.settings.items;

import android.content.Context;

import androidx.annotation.NonNull;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.List;

import org.lansaza.lib.R;
import org.lansaza.lib.editor.preference.BasePreferenceView;
import org.lansaza.lib.editor.preference.IntentPreference;
import org.lansaza.lib.editor.settings.BaseRListPrefFragment;
import org.lansaza.lib.render.TouchEvent;
import org.lansaza.lib.utils.IdGenerator;

public class TouchActionPrefItem extends AbstractSettingItem<TouchActionPrefItem, IntentPreference> {

    private static final int TYPE_ID = IdGenerator.nextId();

    /**
     * Starts at 0, which is the app picker, until setActionType is called. TouchPrefFragment sets
     * it from getActionCode each time the intent row's visibility is checked.
     */
    private int actionType;
    /**
     * Stays null unless setTouchEvent is called, and is passed to the view even when null.
     */
    private TouchEvent touchEvent;

    public TouchActionPrefItem(@NonNull BaseRListPrefFragment fragment, @NonNull String preferenceKey) {
        super(fragment, preferenceKey);
        actionType = 0;
    }

    @NonNull
    @Override
    public IntentPreference createPreference() {
        return createPreferenceBuilder().intentPreference(getKey());
    }

    public TouchEvent getTouchEvent() {
        return touchEvent;
    }

    public TouchActionPrefItem setActionType(int actionType) {
        this.actionType = actionType;
        return this;
    }

    public TouchActionPrefItem setTouchEvent(TouchEvent touchEvent) {
        this.touchEvent = touchEvent;
        return this;
    }

    /**
     * For example, with actionType 2 and no title or icon set by the caller, the row shows the
     * link icon and the shortcut string. With a caller-set title, only the icon default is
     * applied.
     */
    @Override
    protected void bindPreference(SettingViewHolder holder, List<Object> payloads) {
        BasePreferenceView pref = holder.<IntentPreference>getPreferenceView()
                .setPickerType(actionType)
                .setTouchEvent(touchEvent);

        Context ctx = holder.itemView.getContext();
        if (actionType == 1) {
            if (!hasIcon()) {
                pref.setIconDrawable(CommunityMaterial.Icon.cmd_launch);
            }
            if (!hasTitle()) {
                pref.setTitle2(ctx.getString(R.string.editor_settings_touch_activity));
            }
        } else if (actionType == 2) {
            if (!hasIcon()) {
                pref.setIconDrawable(CommunityMaterial.Icon.cmd_link);
            }
            if (!hasTitle()) {
                pref.setTitle2(ctx.getString(R.string.editor_settings_touch_shortcut));
            }
        } else {
            if (!hasIcon()) {
                pref.setIconDrawable(CommunityMaterial.Icon.cmd_apps);
            }
            if (!hasTitle()) {
                pref.setTitle2(ctx.getString(R.string.editor_settings_touch_app));
            }
        }
    }

    @Override
    public int getType() {
        return TYPE_ID;
    }

}
