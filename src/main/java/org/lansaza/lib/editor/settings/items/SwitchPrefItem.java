/*
 * A selectable, enabled row that shows a ColorPreference for its key. It adds no binding of its
 * own.
 */
package org.lansaza.lib.editor.settings.items;

import androidx.annotation.NonNull;

import org.lansaza.lib.editor.preference.ColorPreference;
import org.lansaza.lib.editor.settings.BaseRListPrefFragment;
import org.lansaza.lib.utils.IdGenerator;

public class SwitchPrefItem extends AbstractSettingItem<SwitchPrefItem, ColorPreference> {

    /**
     * The view type id is shared by all instances and fixed when the class loads.
     */
    private static final int TYPE_ID = IdGenerator.nextId();

    public SwitchPrefItem(@NonNull BaseRListPrefFragment fragment, @NonNull String preferenceKey) {
        super(fragment, preferenceKey);
        setSelectable(true);
        setEnabled(true);
    }

    @NonNull
    @Override
    public ColorPreference createPreference() {
        return createPreferenceBuilder().colorPreference(getKey());
    }

    @Override
    public int getType() {
        return TYPE_ID;
    }

}
