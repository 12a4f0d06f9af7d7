/*
 * A row that shows a ListPreference2 with options from a key-to-label map. The callers, such as
 * the touch editor's visibility rules, may replace the map at any time through setEntries.
 */
package org.lansaza.lib.editor.settings.items;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lansaza.lib.editor.preference.ListPreference2;
import org.lansaza.lib.editor.settings.BaseRListPrefFragment;
import org.lansaza.lib.utils.IdGenerator;

public class MapListPrefItem extends AbstractSettingItem<MapListPrefItem, ListPreference2> {

    private static final int TYPE_ID = IdGenerator.nextId();

    /**
     * The map instance is final and shared with the view on bind. setEntries changes its contents
     * in place rather than swapping it for another map.
     */
    private final HashMap<String, String> entries = new HashMap<>();

    public MapListPrefItem(@NonNull BaseRListPrefFragment fragment,
                           @NonNull String preferenceKey) {
        super(fragment, preferenceKey);
    }

    @NonNull
    @Override
    public ListPreference2 createPreference() {
        return createPreferenceBuilder().listPreference(getKey());
    }

    /**
     * Clears the map and copies the caller's pairs under a lock on the map. Later changes to the
     * caller's map do not reach this item, and an empty map leaves no options.
     */
    public MapListPrefItem setEntries(Map<String, String> entries) {
        synchronized (this.entries) {
            this.entries.clear();
            for (String e : entries.keySet()) {
                this.entries.put(e, entries.get(e));
            }
        }
        return this;
    }

    @Override
    protected void bindPreference(SettingViewHolder holder, List<Object> payloads) {
        holder.<ListPreference2>getPreferenceView()
                .setOptions(entries);
    }

    @Override
    public int getType() {
        return TYPE_ID;
    }

}
