/*
 * An enabled row that shows a FontPreference for its key. It adds no binding of its own.
 */
package org.lansaza.lib.editor.settings.items;

import androidx.annotation.NonNull;

import org.lansaza.lib.editor.preference.FontPreference;
import org.lansaza.lib.editor.settings.BaseRListPrefFragment;
import org.lansaza.lib.utils.IdGenerator;

public class ToggleablePrefItem extends AbstractSettingItem<ToggleablePrefItem, FontPreference> {

    /**
     * The view type id is taken once per class from IdGenerator.
     */
    private static final int TYPE_ID = IdGenerator.nextId();

    public ToggleablePrefItem(@NonNull BaseRListPrefFragment fragment, @NonNull String preferenceKey) {
        super(fragment, preferenceKey);
        setEnabled(true);
    }

    @NonNull
    @Override
    public FontPreference createPreference() {
        return createPreferenceBuilder().fontPreference(getKey());
    }

    @Override
    public int getType() {
        return TYPE_ID;
    }
}
