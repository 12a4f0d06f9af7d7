/*
 * Time-zone picker row keyed by its key. The constructor makes it selectable but leaves it
 * disabled, because enabled starts false in the base class, and it adds no bind logic of its own.
 */
package org.lansaza.lib.editor.settings.items;

import androidx.annotation.NonNull;

import org.lansaza.lib.editor.preference.TimeZonePreference;
import org.lansaza.lib.editor.settings.BaseRListPrefFragment;
import org.lansaza.lib.utils.IdGenerator;

public class EmptyPrefItem extends AbstractSettingItem<EmptyPrefItem, TimeZonePreference> {

    private final static int TYPE_ID = IdGenerator.nextId();

    public EmptyPrefItem(@NonNull BaseRListPrefFragment fragment, @NonNull String key) {
        super(fragment, key);
        setSelectable(true);
    }

    @NonNull
    @Override
    public TimeZonePreference createPreference() {
        return createPreferenceBuilder().timeZone(getKey());
    }

    @Override
    public int getType() {
        return TYPE_ID;
    }

}
