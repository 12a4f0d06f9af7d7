/*
 * Row backed by a GlobalsPreference that receives a set of GlobalType values and a root-context
 * flag at bind time. addType accumulates types into an EnumSet that starts empty, so duplicates
 * are ignored. enableAll switches the flag on, and nothing switches it off.
 */
package org.lansaza.lib.editor.settings.items;

import androidx.annotation.NonNull;

import java.util.EnumSet;
import java.util.List;

import org.lansaza.lib.editor.preference.GlobalsPreference;
import org.lansaza.lib.editor.settings.BaseRListPrefFragment;
import org.lansaza.lib.options.GlobalType;
import org.lansaza.lib.utils.IdGenerator;

public class GlobalTypeItem extends AbstractSettingItem<GlobalTypeItem, GlobalsPreference> {

    private final static int TYPE_ID = IdGenerator.nextId();
    private final EnumSet<GlobalType> globalTypes;
    private boolean allEnabled;

    public GlobalTypeItem(@NonNull BaseRListPrefFragment fragment, @NonNull String key) {
        super(fragment, key);
        globalTypes = EnumSet.noneOf(GlobalType.class);
        allEnabled = false;
    }

    @NonNull
    @Override
    public GlobalsPreference createPreference() {
        return createPreferenceBuilder().globals(getKey());
    }

    public GlobalTypeItem addType(GlobalType type) {
        this.globalTypes.add(type);
        return this;
    }

    public GlobalTypeItem enableAll() {
        this.allEnabled = true;
        return this;
    }

    @Override
    protected void bindPreference(SettingViewHolder vh, List<Object> payloads) {
        GlobalsPreference preference = (GlobalsPreference) vh.getPreferenceView();
        // Both values are passed on every full bind; the set is empty if addType was never called.
        preference
                .setUseRootContext(allEnabled)
                .setSelectedTypes(globalTypes);
    }

    @Override
    public int getType() {
        return TYPE_ID;
    }

}
