/*
 * Row for one GlobalVar, keyed by the variable's key, whose preference class depends on the
 * variable's type. createPreference picks and configures that class through the builder.
 * bindPreference refreshes the title and description, and for numbers and lists the bounds and
 * options. The view type is the type's ordinal, so the adapter reuses a view only for items of the
 * same variable type, and the casts in bindPreference depend on that.
 */
package org.lansaza.lib.editor.settings.items;

import androidx.annotation.NonNull;

import java.util.List;

import org.lansaza.lib.editor.preference.BasePreferenceView;
import org.lansaza.lib.editor.preference.ListPreference2;
import org.lansaza.lib.editor.preference.NumberPreference;
import org.lansaza.lib.editor.preference.PreferenceBuilder;
import org.lansaza.lib.editor.settings.GlobalRListPrefFragment;
import org.lansaza.lib.options.AnchorMode;
import org.lansaza.lib.render.GlobalVar;

public class GlobalVarItem extends AbstractSettingItem<GlobalVarItem, BasePreferenceView> {

    private final GlobalVar globalVar;

    public GlobalVarItem(@NonNull GlobalRListPrefFragment fragment, @NonNull GlobalVar globalVar) {
        super(fragment, globalVar.getKey());
        this.globalVar = globalVar;
        setSelectable(true);
        setEnabled(true);
    }

    public GlobalVar getGlobalVar() {
        return globalVar;
    }

    @NonNull
    @Override
    public BasePreferenceView createPreference() {
        PreferenceBuilder builder = createPreferenceBuilder();
        BasePreferenceView preference;
        // Types not listed throw IllegalArgumentException naming the type. TEXT and SECRET both
        // use a raw-value text view, and SECRET also masks it. ANCHORMODE uses an enum list of
        // AnchorMode. The number fast step is fixed at 10.
        switch (globalVar.getType()) {
            case COLOR:
                preference = builder.colorPreference(globalVar.getKey());
                break;
            case NUMBER:
                preference = builder.number(globalVar.getKey())
                        .setMinValue(globalVar.getMin())
                        .setMaxValue(globalVar.getMax())
                        .setFastStep(10);
                break;
            case SWITCH:
                preference = builder.switchPref(globalVar.getKey());
                break;
            case LIST:
                preference = builder.listPreference(globalVar.getKey())
                        .setOptions(globalVar.getEntryMap());
                break;
            case FONT:
                preference = builder.fontPreference(globalVar.getKey());
                break;
            case TEXT:
                preference = builder.text(globalVar.getKey()).setRawValue(true);
                break;
            case SECRET:
                preference = builder.text(globalVar.getKey()).setMasked(true).setRawValue(true);
                break;
            case BITMAP:
                preference = builder.bitmapPreference(globalVar.getKey());
                break;
            case FOLDER:
                preference = builder.folder(globalVar.getKey());
                break;
            case ANCHORMODE:
                preference = builder.list(globalVar.getKey()).setEnumClass(AnchorMode.class);
                break;
            default:
                throw new IllegalArgumentException("Unhandled Global Type: " + globalVar.getType());
        }
        // These apply once, at view creation: the context tag and icon depend only on the type,
        // and the title is also set again on each bind.
        preference.setPrefContext("global");
        preference.setIconDrawable(globalVar.getType().getIcon());
        preference.setTitle2(globalVar.getTitle());
        return preference;
    }

    @Override
    protected void bindPreference(SettingViewHolder vh, List<Object> payloads) {
        BasePreferenceView p = vh.getPreferenceView();
        // Title and description are set on each bind because a reused view may still show another
        // variable's text.
        p.setTitle2(globalVar.getTitle());
        p.setDescription(globalVar.getDescription());
        // NUMBER views come from builder.number and LIST views from builder.listPreference,
        // matching these casts; other types need nothing per variable here.
        switch (globalVar.getType()) {
            case NUMBER:
                ((NumberPreference) p).setMinValue(globalVar.getMin()).setMaxValue(globalVar.getMax());
                break;
            case LIST:
                ((ListPreference2) p).setOptions(globalVar.getEntryMap());
                break;
        }
    }

    @Override
    public int getType() {
        return globalVar.getType().ordinal();
    }
}
