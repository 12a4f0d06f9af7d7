/*
 * On/off switch row keyed by its key and made enabled and selectable in the constructor. It has no
 * extra bind logic, so the base bindView alone fills in its title, summary and state.
 */
package org.lansaza.lib.editor.settings.items;

import androidx.annotation.NonNull;

import org.lansaza.lib.editor.preference.SwitchPreference;
import org.lansaza.lib.editor.settings.BaseRListPrefFragment;
import org.lansaza.lib.utils.IdGenerator;

public class SimplePrefItem extends AbstractSettingItem<SimplePrefItem, SwitchPreference> {

    private final static int TYPE_ID = IdGenerator.nextId();

    public SimplePrefItem(@NonNull BaseRListPrefFragment fragment, @NonNull String key) {
        super(fragment, key);
        setEnabled(true);
        setSelectable(true);
    }

    @NonNull
    @Override
    public SwitchPreference createPreference() {
        return createPreferenceBuilder().switchPref(getKey());
    }

    @Override
    public int getType() {
        return TYPE_ID;
    }

}
