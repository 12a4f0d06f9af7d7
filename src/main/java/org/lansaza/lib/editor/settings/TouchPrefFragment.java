/*
 * Builds the editor's settings list for one touch event of the current render module and routes
 * every read and write to that event's JSON object. The event is picked by an index from the
 * fragment arguments. The getString, getFloat and getEnum overrides read fields of
 * module.getTouchEventObject(index), and setValue writes through module.setTouchEventValue and
 * then calls onDataChanged. createItems declares the rows in display order. Each row except
 * "action" has a visibility rule that reads the current "action" and sometimes "type", "target",
 * "volume_action", "kustom_action" or "switch", so only the fields that fit the chosen action
 * show. Two rules also change their item as a side effect, and findItem passes the index on so
 * child editors work on the same event.
 */
package org.lansaza.lib.editor.settings;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.lansaza.config.BuildEnv;
import org.lansaza.lib.R;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.editor.ActionBuilder;
import org.lansaza.lib.editor.ModuleEditorFragment;
import org.lansaza.lib.editor.settings.items.AbstractSettingItem;
import org.lansaza.lib.editor.settings.items.BundleItem;
import org.lansaza.lib.editor.settings.items.EnumListItem;
import org.lansaza.lib.editor.settings.items.GlobalTypeItem;
import org.lansaza.lib.editor.settings.items.MapListPrefItem;
import org.lansaza.lib.editor.settings.items.NumberItem;
import org.lansaza.lib.editor.settings.items.SimplePrefItem;
import org.lansaza.lib.editor.settings.items.TouchActionPrefItem;
import org.lansaza.lib.options.GlobalType;
import org.lansaza.lib.options.KustomAction;
import org.lansaza.lib.options.MusicAction;
import org.lansaza.lib.options.ScrollDirection;
import org.lansaza.lib.options.TouchAction;
import org.lansaza.lib.options.TouchTarget;
import org.lansaza.lib.options.TouchType;
import org.lansaza.lib.options.VolumeAction;
import org.lansaza.lib.options.VolumeStream;
import org.lansaza.lib.render.FlowsContext;
import org.lansaza.lib.render.GlobalVar;
import org.lansaza.lib.render.GlobalsContext;
import org.lansaza.lib.render.RenderModule;
import org.lansaza.lib.render.RootLayerModule;
import org.lansaza.lib.utils.JsonUtils;

public class TouchPrefFragment extends StaticRListPrefFragment {

    /**
     * Ignores the item and depends only on the environment type, so it is static and reads no
     * event data.
     */
    private static boolean isTouchTypeSupported(AbstractSettingItem item) {
        return KAppUtils.getEnvType().hasTouchTypes();
    }

    /**
     * Visible only when the action is SWITCH_GLOBAL and the global named under "switch" is a LIST.
     * On every evaluation it also refills the item's entries, so the choices follow the global's
     * current entry map.
     */
    private boolean isSwitchListVisible(AbstractSettingItem item) {
        TouchAction action = getEnum(TouchAction.class, "action");
        if (action == TouchAction.SWITCH_GLOBAL) {
            GlobalsContext globalsContext = getKContext().getGlobals();
            // The value under "switch" is the name of the chosen global, and it is used to look
            // that global up.
            String switchName = getString("switch");
            if (globalsContext != null && switchName != null) {
                GlobalVar var = globalsContext.getGlobalVar(switchName);
                if (var != null && var.getType().equals(GlobalType.LIST)) {
                    // We need to append the LIST Globals
                    AbstractMap<String, String> optionMap = new LinkedHashMap<>();
                    optionMap.put("NEXT", getKContext().getAndroidContext().getString(R.string.option_touchaction_switch_list_next));
                    optionMap.put("PREV", getKContext().getAndroidContext().getString(R.string.option_touchaction_switch_list_prev));
                    optionMap.putAll(var.getEntryMap());
                    ((MapListPrefItem) item).setEntries(optionMap);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same lookup as isSwitchListVisible, but it is true for a TEXT global and changes nothing on
     * the item.
     */
    private boolean isSwitchTextVisible(AbstractSettingItem item) {
        TouchAction action = getEnum(TouchAction.class, "action");
        if (action == TouchAction.SWITCH_GLOBAL) {
            GlobalsContext globalsContext = getKContext().getGlobals();
            String switchName = getString("switch");
            if (globalsContext != null && switchName != null) {
                GlobalVar var = globalsContext.getGlobalVar(switchName);
                return (var != null && var.getType().equals(GlobalType.TEXT));
            }
        }
        return false;
    }

    /**
     * True when the action is an intent action and the target is not WATCH. Before returning true
     * it sets the picker code on the TouchActionPrefItem, so the row binds with the matching
     * picker. For example, LAUNCH_SHORTCUT sets code 2.
     */
    private boolean isIntentVisible(AbstractSettingItem item) {
        TouchAction action = getEnum(TouchAction.class, "action");
        TouchTarget target = getEnum(TouchTarget.class, "target");
        if (action.isIntent() && target != TouchTarget.WATCH) {
            ((TouchActionPrefItem) item).setActionType(getActionCode(action));
            return true;
        }
        return false;
    }

    private boolean isMusicVisible(AbstractSettingItem item) {
        TouchAction action = getEnum(TouchAction.class, "action");
        return action == TouchAction.MUSIC;
    }

    private boolean isUrlVisible(AbstractSettingItem item) {
        TouchAction action = getEnum(TouchAction.class, "action");
        return action == TouchAction.OPEN_LINK;
    }


    private boolean isFlowVisible(AbstractSettingItem item) {
        TouchAction action = getEnum(TouchAction.class, "action");
        return action == TouchAction.TRIGGER_FLOW;
    }

    /**
     * The notification row needs two choices: the action must be KUSTOM_ACTION, and the chosen
     * kustom_action must report isNotification.
     */
    private boolean isNotificationVisible(AbstractSettingItem item) {
        TouchAction action = getEnum(TouchAction.class, "action");
        if (action == TouchAction.KUSTOM_ACTION) {
            KustomAction kAction = getEnum(KustomAction.class, "kustom_action");
            return kAction.isNotification();
        }
        return false;
    }

    /**
     * Both conditions must hold: the build is a target build, and the chosen action says it has a
     * target.
     */
    private boolean isTargetVisible(AbstractSettingItem item) {
        return BuildEnv.isTargetBuild() && getEnum(TouchAction.class, "action").hasTarget();
    }

    private boolean isComplicationVisible(AbstractSettingItem item) {
        TouchAction action = getEnum(TouchAction.class, "action");
        return action == TouchAction.OPEN_COMPLICATION;
    }

    /**
     * Stream, volume action and silent share this rule and need only CHANGE_VOLUME. The level row
     * also needs volume_action SET.
     */
    private boolean isVolumeStreamVisible(AbstractSettingItem item) {
        TouchAction action = getEnum(TouchAction.class, "action");
        return action == TouchAction.CHANGE_VOLUME;
    }

    private boolean isVolumeActionVisible(AbstractSettingItem item) {
        TouchAction action = getEnum(TouchAction.class, "action");
        return action == TouchAction.CHANGE_VOLUME;
    }

    /**
     * The level field only matters when an exact volume is set, so it stays hidden for the other
     * volume actions.
     */
    private boolean isVolumeLevelVisible(AbstractSettingItem item) {
        TouchAction action = getEnum(TouchAction.class, "action");
        return action == TouchAction.CHANGE_VOLUME
                && getEnum(VolumeAction.class, "volume_action") == VolumeAction.SET;
    }

    private boolean isVolumeSilentVisible(AbstractSettingItem item) {
        TouchAction action = getEnum(TouchAction.class, "action");
        return action == TouchAction.CHANGE_VOLUME;
    }

    private boolean isKustomActionVisible(AbstractSettingItem item) {
        TouchAction action = getEnum(TouchAction.class, "action");
        return action == TouchAction.KUSTOM_ACTION;
    }

    private boolean isSwitchVisible(AbstractSettingItem item) {
        TouchAction action = getEnum(TouchAction.class, "action");
        return action == TouchAction.SWITCH_GLOBAL;
    }


    /**
     * scroll_dir is shown only while the event type is SCROLL_END.
     */
    private boolean isScrollEndVisible(AbstractSettingItem item) {
        return getEnum(TouchType.class, "type") == TouchType.SCROLL_END;
    }

    /**
     * The index selects which of the module's touch events this fragment edits. Without arguments
     * it falls back to 0, and Bundle.getInt also returns 0 for a missing key, so both cases edit
     * the first event.
     */
    private int getEventIndex() {
        if (getArguments() != null) {
            return getArguments().getInt("org.lansaza.args.editor.EVENT_INDEX");
        }
        return 0;
    }

    /**
     * Returns null when no module is attached, and the getters below pass that null on to
     * JsonUtils.
     */
    private JsonObject getTouchEventObject() {
        RenderModule module = getModule();
        if (module != null) {
            return module.getTouchEventObject(getEventIndex());
        }
        return null;
    }

    @Override
    @Nullable
    public String getKeyPrefix() {
        return null;
    }

    @Override
    protected List<AbstractSettingItem> createItems() {
        List<AbstractSettingItem> items = new ArrayList<>();
        // The visibility lambdas call the private rule methods through this reference.
        TouchPrefFragment fragment = this;

        // The SCROLL_END option is toggled by whether the edited module is a RootLayerModule.
        // Choosing it is what makes scroll_dir below appear.
        items.add(new EnumListItem(this, "type")
                .setTitleRes(R.string.editor_settings_touch_type)
                .setIcon(CommunityMaterial.Icon.cmd_mouse_variant)
                .setEnumClass(TouchType.class)
                .setVisibilityRule(item -> TouchPrefFragment.isTouchTypeSupported(item))
                .toggleOrdinal(TouchType.SCROLL_END, getModule() instanceof RootLayerModule));

        items.add(new EnumListItem(this, "scroll_dir")
                .setTitleRes(R.string.editor_settings_touch_scroll_dir)
                .setIcon(CommunityMaterial.Icon.cmd_directions)
                .setEnumClass(ScrollDirection.class)
                .setVisibilityRule(item -> fragment.isScrollEndVisible(item)));

        // Has no visibility rule of its own. Most rules below read its value to decide what else
        // to show.
        items.add(new EnumListItem(this, "action")
                .setTitleRes(R.string.editor_settings_touch_action)
                .setIcon(CommunityMaterial.Icon.cmd_mouse)
                .setEnumClass(TouchAction.class)
                .setFullSpan());

        items.add(new EnumListItem(this, "target")
                .setTitleRes(R.string.editor_settings_touch_target)
                .setIcon(CommunityMaterial.Icon.cmd_target)
                .setEnumClass(TouchTarget.class)
                .setVisibilityRule(item -> fragment.isTargetVisible(item)));

        // Complication slots are limited to 1 through 8.
        items.add(new NumberItem(this, "complication_id")
                .setTitleRes(R.string.editor_settings_touch_complication_id)
                .setIcon(CommunityMaterial.Icon.cmd_google_circles_group)
                .setMinValue(1).setMaxValue(8)
                .setVisibilityRule(item -> fragment.isComplicationVisible(item)));

        items.add(new EnumListItem(this, "volume_stream")
                .setTitleRes(R.string.editor_settings_touch_volume_stream)
                .setIcon(CommunityMaterial.Icon.cmd_headphones)
                .setEnumClass(VolumeStream.class)
                .setVisibilityRule(item -> fragment.isVolumeStreamVisible(item)));

        items.add(new EnumListItem(this, "volume_action")
                .setTitleRes(R.string.editor_settings_touch_volume_action)
                .setIcon(CommunityMaterial.Icon.cmd_volume_plus)
                .setEnumClass(VolumeAction.class)
                .setVisibilityRule(item -> fragment.isVolumeActionVisible(item)));

        // The volume level is a value from 0 to 100.
        items.add(new NumberItem(this, "volume_level")
                .setTitleRes(R.string.editor_settings_touch_volume_level)
                .setIcon(CommunityMaterial.Icon.cmd_volume_high)
                .setMinValue(0).setMaxValue(100)
                .setVisibilityRule(item -> fragment.isVolumeLevelVisible(item)));

        items.add(new SimplePrefItem(this, "volume_silent")
                .setTitleRes(R.string.editor_settings_touch_volume_silent)
                .setIcon(CommunityMaterial.Icon.cmd_alarm_off)
                .setVisibilityRule(item -> fragment.isVolumeSilentVisible(item)));

        items.add(new EnumListItem(this, "kustom_action")
                .setTitleRes(R.string.editor_settings_touch_kustom)
                .setIcon(CommunityMaterial.Icon.cmd_launch)
                .setEnumClass(KustomAction.class)
                .setVisibilityRule(item -> fragment.isKustomActionVisible(item)));

        // The picker offers only SWITCH, TEXT and LIST globals. A LIST global reveals switch_list
        // and a TEXT global reveals switch_text, while a SWITCH global needs neither.
        items.add(new GlobalTypeItem(this, "switch")
                .setTitleRes(R.string.editor_settings_touch_switch)
                .setIcon(CommunityMaterial.Icon.cmd_switch)
                .addType(GlobalType.SWITCH)
                .addType(GlobalType.TEXT)
                .addType(GlobalType.LIST)
                .setFullSpan()
                .setVisibilityRule(item -> fragment.isSwitchVisible(item)));

        items.add(new MapListPrefItem(this, "switch_list")
                .setTitleRes(R.string.editor_settings_touch_switch_list)
                .setIcon(CommunityMaterial.Icon.cmd_view_list)
                .setVisibilityRule(item -> fragment.isSwitchListVisible(item)));

        items.add(new BundleItem(this, "switch_text")
                .setTitleRes(R.string.editor_settings_touch_text)
                .setIcon(CommunityMaterial.Icon.cmd_calculator)
                .setVisibilityRule(item -> fragment.isSwitchTextVisible(item)));

        // No title or icon is set here, so TouchActionPrefItem picks defaults from the code that
        // isIntentVisible sets.
        items.add(new TouchActionPrefItem(this, "intent")
                .setVisibilityRule(item -> fragment.isIntentVisible(item)));

        items.add(new EnumListItem(this, "music_action")
                .setTitleRes(R.string.editor_settings_touch_music)
                .setIcon(CommunityMaterial.Icon.cmd_headphones)
                .setEnumClass(MusicAction.class)
                .setVisibilityRule(item -> fragment.isMusicVisible(item)));

        items.add(new BundleItem(this, "url")
                .setTitleRes(R.string.editor_settings_touch_url)
                .setIcon(CommunityMaterial.Icon.cmd_link)
                .setVisibilityRule(item -> fragment.isUrlVisible(item)));


        // The flow entries are computed once, when the item is created. They are the flow names
        // when the globals context is a FlowsContext, and an empty map otherwise.
        items.add(new MapListPrefItem(this, "flow_id")
                .setTitleRes(R.string.flow)
                .setIcon(CommunityMaterial.Icon.cmd_pipe)
                .setEntries(getKContext().getGlobals() instanceof FlowsContext ? ((FlowsContext) getKContext().getGlobals()).getFlowNames() : new HashMap<>())
                .setVisibilityRule(item -> fragment.isFlowVisible(item)));


        items.add(new BundleItem(this, "notification")
                .setTitleRes(R.string.editor_settings_touch_nindex)
                .setIcon(CommunityMaterial.Icon.cmd_notification_clear_all)
                .setSummaryRes(R.string.editor_settings_touch_nindex_tip)
                .setVisibilityRule(item -> fragment.isNotificationVisible(item)));


        return items;
    }

    /**
     * A missing field reads as an empty string.
     */
    @Override
    public String getString(String preferenceKey) {
        return JsonUtils.getString(getTouchEventObject(), preferenceKey, "");
    }

    /**
     * A missing field reads as 0, and the stored double is narrowed to float.
     */
    @Override
    public float getFloat(String preferenceKey) {
        return (float) JsonUtils.getDouble(getTouchEventObject(), preferenceKey, 0);
    }

    @Override
    public <T extends Enum<T>> T getEnum(Class<T> enumClass, String preferenceKey) {
        return JsonUtils.getEnum(enumClass, getTouchEventObject(), preferenceKey);
    }

    /**
     * Returns false and stores nothing when no module is attached. Otherwise it writes into the
     * event at the current index and calls onDataChanged with the changed key, so dependent rows
     * can re-evaluate.
     */
    @Override
    public boolean setValue(String preferenceKey, Object value) {
        RenderModule module = getModule();
        if (module == null) {
            return false;
        }
        module.setTouchEventValue(getEventIndex(), preferenceKey, value);
        onDataChanged(module, preferenceKey);
        return true;
    }

    /**
     * Maps an action to the picker code used by TouchActionPrefItem: LAUNCH_ACTIVITY gives 1,
     * LAUNCH_SHORTCUT gives 2, and every other intent action gives 0, which TouchActionPrefItem
     * shows as the app picker.
     */
    private int getActionCode(TouchAction action) {
        if (action == TouchAction.LAUNCH_ACTIVITY) {
            return 1;
        } else if (action == TouchAction.LAUNCH_SHORTCUT) {
            return 2;
        } else {
            return 0;
        }
    }

    @Override
    protected boolean isStatic() {
        return false;
    }

    @Override
    protected boolean isSearchable() {
        return false;
    }


    /**
     * Adds the current event index to the builder, so the editor that opens reads the same index
     * through its own getEventIndex.
     */
    @Override
    public ActionBuilder findItem(Class<? extends ModuleEditorFragment> klass) {
        return super.findItem(klass).addArg("org.lansaza.args.editor.EVENT_INDEX", getEventIndex());
    }
}
