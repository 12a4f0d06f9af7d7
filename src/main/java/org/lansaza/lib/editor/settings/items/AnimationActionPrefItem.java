/*
 * A list row for one action of an AnimationModule, keyed and numbered by its index. On bind it
 * shows the animation type's label and icon and hands the module and index to the
 * AnimationPreference.
 */
package org.lansaza.lib.editor.settings.items;

import androidx.annotation.NonNull;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.List;

import org.lansaza.lib.R;
import org.lansaza.lib.editor.preference.AnimationPreference;
import org.lansaza.lib.editor.settings.BaseRListPrefFragment;
import org.lansaza.lib.render.AnimationModule;
import org.lansaza.lib.utils.UnitHelper;

public class AnimationActionPrefItem extends AbstractSettingItem<AnimationActionPrefItem, AnimationPreference> {

    private final AnimationModule animation;
    private final int index;

    public AnimationActionPrefItem(@NonNull BaseRListPrefFragment fragment,
                                   @NonNull AnimationModule animation, int index) {
        // The key is the index as a string, so rows for different indexes get distinct keys.
        super(fragment, String.valueOf(index));
        this.animation = animation;
        this.index = index;
    }

    @NonNull
    @Override
    public AnimationPreference createPreference() {
        // The index is only a first title. bindPreference replaces it with the animation type
        // label, and the title width is 130 converted to pixels for the current context.
        return createPreferenceBuilder().animationPreference(getKey())
                .setIconDrawable(CommunityMaterial.Icon.cmd_youtube_play)
                .setTitle2(String.valueOf(index))
                .setTitleWidth(UnitHelper.toPixels(130f, getContext()));
    }

    @Override
    protected void bindPreference(SettingViewHolder holder, List<Object> payloads) {
        ((AnimationPreference) holder.getPreferenceView())
                .setTitle2(animation.getType().label(holder.itemView.getContext()))
                .setIconDrawable(animation.getType().getIcon())
                .setAnimationModule(animation)
                .setAnimationIndex(index);
    }

    @Override
    public int getType() {
        return R.id.action_play;
    }
}
