/*
 * A selectable row that shows a FontIconPreference and hands it a stored string as its font set on
 * every bind.
 */
package org.lansaza.lib.editor.settings.items;

import androidx.annotation.NonNull;

import java.util.List;

import org.lansaza.lib.editor.preference.FontIconPreference;
import org.lansaza.lib.editor.settings.BaseRListPrefFragment;
import org.lansaza.lib.utils.IdGenerator;

public class StringPrefItem extends AbstractSettingItem<StringPrefItem, FontIconPreference> {

    private static final int TYPE_ID = IdGenerator.nextId();
    /**
     * The value is null until setValue is called. Because it is applied on each bind, a new value
     * shows the next time the row binds.
     */
    private String value;

    public StringPrefItem(@NonNull BaseRListPrefFragment fragment, @NonNull String preferenceKey) {
        super(fragment, preferenceKey);
        setSelectable(true);
    }

    @NonNull
    @Override
    public FontIconPreference createPreference() {
        return createPreferenceBuilder().fontIconPreference(getKey());
    }

    public StringPrefItem setValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    protected void bindPreference(SettingViewHolder holder, List<Object> payloads) {
        FontIconPreference pref = holder.getPreferenceView();
        pref.setFontSet(value);
    }

    @Override
    public int getType() {
        return TYPE_ID;
    }

}
