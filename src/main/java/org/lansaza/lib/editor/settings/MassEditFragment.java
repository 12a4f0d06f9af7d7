/*
 * Edits the position offsets of several modules at once as relative deltas. Module ids arrive in
 * the fragment arguments, and getModules resolves them through EditorModules into a static list.
 * valueCache keeps the last value entered for each key, starting from 0. setValue adds the
 * difference between the new and the previous cached value to each module's own value, so the
 * modules keep their spacing relative to each other. createItems clears both static structures,
 * and onVisibilityChanged reloads the rows, so each showing starts again from zero.
 */
package org.lansaza.lib.editor.settings;

import androidx.annotation.Nullable;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.lansaza.lib.KLog;
import org.lansaza.lib.R;
import org.lansaza.lib.editor.EditorModules;
import org.lansaza.lib.editor.settings.items.AbstractSettingItem;
import org.lansaza.lib.editor.settings.items.NumberItem;
import org.lansaza.lib.render.RenderModule;

public class MassEditFragment extends StaticRListPrefFragment {
    /**
     * Callers put the selected module ids under this argument key as a string array;
     * ModuleRListPrefFragment fills it for mass move.
     */
    public static final String MODULE_IDS_ARG  = "org.lansaza.args.editor.MODULE_IDS";
    private static final String LOG_TAG = KLog.tagFor(MassEditFragment.class);
    /**
     * These are static and shared by all instances. Every access below locks on valueCache, which
     * guards both collections.
     */
    private static final ArrayList<RenderModule> selectedModules = new ArrayList<>();
    private static final HashMap<String, Float> valueCache = new HashMap<>();

    private String[] getModuleIds() {
        // With no arguments the id array is empty, which resolves to no modules.
        return (getArguments() != null) ? getArguments().getStringArray(MODULE_IDS_ARG) : new String[0];
    }

    private Collection<RenderModule> getModules() {
        String[] ids = getModuleIds();
        synchronized (valueCache) {
            // The list is rebuilt only when its size differs from the id count. Ids that do not
            // resolve are skipped, so the size can stay below the count, and then the list is
            // rebuilt on every call.
            if (selectedModules.size() != ids.length) {
                selectedModules.clear();
                for (String id : ids) {
                    RenderModule m = EditorModules.getInstance(getEditorActivity()).getModule(id);
                    if (m != null) {
                        selectedModules.add(m);
                    }
                }
            }
        }
        // The returned view is read-only but backed by the shared list.
        return Collections.unmodifiableCollection(selectedModules);
    }

    @Override
    public float getFloat(String key) {
        synchronized (valueCache) {
            // Every key reads as 0 until a value is entered, so the fields start from a neutral
            // delta rather than from any one module's value.
            if (!valueCache.containsKey(key)) {
                valueCache.put(key, 0f);
            }
            return valueCache.get(key);
        }
    }

    @Override
    protected boolean supportsPreview() {
        return false;
    }

    @Override
    protected boolean isStatic() {
        return false;
    }

    @Override
    protected boolean supportsRename() {
        return false;
    }

    @Override
    public boolean setValue(String key, Object value) {
        synchronized (valueCache) {
            if (value instanceof Float) {
                // onlyE is the previously entered value for this key, or 0. For example, entering
                // 15 adds 15 to each module; entering 10 afterwards adds 10 minus 15, that is
                // minus 5.
                float onlyE = 0;
                if (valueCache.containsKey(key)) {
                    onlyE = valueCache.get(key);
                }

                for (RenderModule m : getModules()) {
                    m.setValue(key, m.getFloat(key) + ((Float) value - onlyE));
                    valueCache.put(key, (Float) value);
                }
                return true;
            }
        }
        // Non-Float values end here and change nothing.
        KLog.warn(LOG_TAG, "Unsupported mass edit operation!");
        return false;
    }

    @Override
    @Nullable
    protected String getKeyPrefix() {
        return "position_";
    }

    @Override
    protected List<AbstractSettingItem> createItems() {
        // Clearing resets the delta baseline to 0, and getModules refills the list from the
        // arguments on its next call.
        synchronized (valueCache) {
            selectedModules.clear();
            valueCache.clear();
        }

        ArrayList<AbstractSettingItem> items = new ArrayList<>();

        // Both offsets accept values from -10000 through 10000.
        items.add(new NumberItem(this, "position_offset_x")
                .setTitleRes(R.string.editor_settings_offset_x)
                .setIcon(CommunityMaterial.Icon.cmd_unfold_more_vertical)
                .setMinValue(-10000)
                .setMaxValue(10000)
                .setDefaultValue(20)
                .setInactive());

        items.add(new NumberItem(this, "position_offset_y")
                .setTitleRes(R.string.editor_settings_offset_y)
                .setIcon(CommunityMaterial.Icon.cmd_unfold_more_horizontal)
                .setMinValue(-10000)
                .setMaxValue(10000)
                .setDefaultValue(20)
                .setInactive());

        return items;
    }

    @Override
    protected boolean isSearchable() {
        return false;
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        // The rows are reloaded after the base class has handled the visibility change.
        reloadItems();
    }

}
