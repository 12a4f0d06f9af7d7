/*
 * List row tied to an enum class. It holds a list of ordinals, which bindPreference turns back
 * into constants and marks on the ListPreference. The row always spans the full width. disable()
 * makes it both unselectable and not enabled. The row is also not enabled when an enum class is
 * set whose upper-cased simple name does not name a GlobalType constant.
 */
package org.lansaza.lib.editor.settings.items;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.lansaza.lib.editor.preference.ListPreference;
import org.lansaza.lib.editor.settings.BaseRListPrefFragment;
import org.lansaza.lib.options.GlobalType;
import org.lansaza.lib.utils.IdGenerator;

public class EnumListItem extends AbstractSettingItem<EnumListItem, ListPreference> {

    private final static int TYPE_ID = IdGenerator.nextId();
    private final ArrayList<Integer> selectedOrdinals = new ArrayList<>();
    private Class<? extends Enum> enumClass;
    private boolean disabled;

    public EnumListItem(@NonNull BaseRListPrefFragment fragment, @NonNull String key) {
        super(fragment, key);
        disabled = false;
        setSelectable(true);
    }

    private boolean isEnumValid() {
        // getSimpleName contains no dots, so lastIndexOf returns -1 and the substring is the whole
        // name; a class named Foo is checked as FOO, and a throwing valueOf means invalid.
        String unqualifiedClassName =
                enumClass.getSimpleName();
        String innerClassName =
                unqualifiedClassName.substring(unqualifiedClassName.lastIndexOf('.') + 1).toUpperCase();
        try {
            GlobalType.valueOf(innerClassName);
        } catch (IllegalArgumentException ex) {
            return false;
        }
        return true;
    }

    @NonNull
    @Override
    public ListPreference createPreference() {
        return createPreferenceBuilder().list(getKey());
    }

    public EnumListItem toggleOrdinal(@NonNull Enum<? extends Enum> entry, boolean selected) {
        // When selected is false the ordinal is added once, and when true it is removed; any other
        // call leaves the list as it is, so repeated calls add no duplicates.
        if (!selected && !selectedOrdinals.contains(entry.ordinal())) {
            selectedOrdinals.add(entry.ordinal());
        } else if (selected && selectedOrdinals.contains(entry.ordinal())) {
            // Integer.valueOf makes this call remove(Object), not remove(int index).
            selectedOrdinals.remove(Integer.valueOf(entry.ordinal()));
        }
        return this;
    }

    public EnumListItem setEnumClass(Class<? extends Enum> enumClass) {
        this.enumClass = enumClass;
        return this;
    }

    @Override
    public boolean isFullSpan() {
        return true;
    }

    public EnumListItem disable() {
        this.disabled = true;
        return this;
    }

    @Override
    protected void bindPreference(SettingViewHolder vh, List<Object> payloads) {
        ListPreference preference = (ListPreference) vh.getPreferenceView();
        if (enumClass != null) {
            preference.setEnumClass(enumClass);
            for (int ordinal : selectedOrdinals) {
                // Each stored ordinal indexes the constants array of the current enum class.
                preference.setEntry(enumClass.getEnumConstants()[ordinal], false);
            }
        }
        preference.setDisabled(disabled);
    }

    @Override
    public boolean isSelectable() {
        return super.isSelectable() && !disabled;
    }

    @Override
    public int getType() {
        return TYPE_ID;
    }

    @Override
    public boolean isEnabled() {
        return super.isEnabled() && !disabled && (enumClass == null || isEnumValid());
    }
}
