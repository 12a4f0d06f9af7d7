/*
 * Names the sources that can drive an animation and gives each one an icon from the Community
 * Material set. Predicates group the scroll-driven types and the looping types.
 */
package org.lansaza.lib.options;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.typeface.IIcon;

import org.lansaza.lib.utils.OptionLabel;

/**
 * What drives an animation
 */
public enum AnimationType implements OptionLabel {
    DISABLED,
    SCROLL,
    SCROLL_Y,
    GYRO,
    VISUALIZER,
    SWITCH,
    VISIBILITY,
    UNLOCK,
    LOOP_2W,
    LOOP_FW,
    FORMULA;

    /**
     * @return true if the home screen scroll drives the animation
     */
    public boolean isScroll() {
        // Only these two constants count as scroll; every other type, DISABLED included, returns
        // false.
        return this == SCROLL || this == SCROLL_Y;
    }

    /**
     * @return true if the animation loops: LOOP_2W goes back and forth, LOOP_FW restarts forward
     */
    public boolean isLoop() {
        return this == LOOP_2W || this == LOOP_FW;
    }

    /**
     * @return the icon shown beside animations of this type
     */
    public IIcon getIcon() {
        // Every type except DISABLED has its own case, and DISABLED falls to the default close
        // icon. A new type needs its own case, or it will show that icon too.
        switch (this) {
            case SCROLL: return CommunityMaterial.Icon.cmd_swap_horizontal;
            case SCROLL_Y: return CommunityMaterial.Icon.cmd_swap_vertical;
            case GYRO: return CommunityMaterial.Icon.cmd_rotate_3d;
            case VISUALIZER: return CommunityMaterial.Icon.cmd_music_note;
            case SWITCH: return CommunityMaterial.Icon.cmd_toggle_switch;
            case VISIBILITY: return CommunityMaterial.Icon.cmd_eye;
            case UNLOCK: return CommunityMaterial.Icon.cmd_lock_open;
            case LOOP_2W: return CommunityMaterial.Icon.cmd_sync;
            case LOOP_FW: return CommunityMaterial.Icon.cmd_repeat;
            case FORMULA: return CommunityMaterial.Icon.cmd_function;
            default: return CommunityMaterial.Icon.cmd_close_circle_outline;
        }
    }
}
