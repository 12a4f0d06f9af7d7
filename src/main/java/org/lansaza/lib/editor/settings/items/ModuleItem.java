/*
 * Read-only row describing a RenderModule, keyed by the module's id. It always reports not
 * selectable and not enabled, whatever the setters stored. On each bind it copies the module's
 * icon, title and summary into the ModulePreference.
 */
package org.lansaza.lib.editor.settings.items;

import androidx.annotation.NonNull;

import java.util.List;

import org.lansaza.lib.editor.preference.BasePreferenceView;
import org.lansaza.lib.editor.preference.ModulePreference;
import org.lansaza.lib.editor.settings.BaseRListPrefFragment;
import org.lansaza.lib.render.RenderModule;
import org.lansaza.lib.utils.IdGenerator;

public class ModuleItem extends AbstractSettingItem<ModuleItem, BasePreferenceView> {

    private final static int TYPE_ID = IdGenerator.nextId();
    private final RenderModule module;

    public ModuleItem(@NonNull BaseRListPrefFragment fragment, @NonNull RenderModule module) {
        super(fragment, module.getId());
        this.module = module;
    }

    public RenderModule getModule() {
        return module;
    }

    @NonNull
    @Override
    public BasePreferenceView createPreference() {
        return createPreferenceBuilder().module(getKey());
    }

    @Override
    protected void bindPreference(SettingViewHolder vh, List<Object> payloads) {
        ModulePreference preference = (ModulePreference) vh.getPreferenceView();
        // These set the view directly rather than through the base fields, and bindView runs this
        // after its own title and icon step, so the module's values win.
        preference.setIconDrawable(module.getIcon())
                .setTitle2(module.getTitle())
                .setModuleDescription(module.getSummary());
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public int getType() {
        return TYPE_ID;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
