/*
 * Lists the types a global variable can have, each with its own icon, and tells which types may
 * hold a formula instead of a plain value.
 */
package org.lansaza.lib.options;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.typeface.IIcon;

import org.lansaza.lib.annotation.Hidden;
import org.lansaza.lib.utils.OptionLabel;

/**
 * Type of a global variable. The global editor lists the types by ordinal, so FOLDER, made only by
 * the globals list, stays hidden and last.
 */
public enum GlobalType implements OptionLabel {
    TEXT,
    NUMBER,
    COLOR,
    SWITCH,
    LIST,
    FONT,
    BITMAP,
    SECRET,
    ANCHORMODE,
    /**
     * A new visible type goes above this line, so FOLDER stays last as the editor listing expects.
     */
    @Hidden FOLDER;

    /**
     * @return true if the value may be a formula
     */
    public boolean expressionSupported() {
        // SECRET, LIST, FONT, BITMAP and every other remaining type never take a formula.
        return this == TEXT || this == NUMBER || this == COLOR;
    }

    /**
     * @return the icon shown beside globals of this type
     */
    public IIcon getIcon() {
        switch (this) {
            case NUMBER: return CommunityMaterial.Icon.cmd_numeric;
            case COLOR: return CommunityMaterial.Icon.cmd_palette;
            case SWITCH: return CommunityMaterial.Icon.cmd_toggle_switch;
            case LIST: return CommunityMaterial.Icon.cmd_format_list_bulleted;
            case FONT: return CommunityMaterial.Icon.cmd_format_font;
            case BITMAP: return CommunityMaterial.Icon.cmd_image;
            case SECRET: return CommunityMaterial.Icon.cmd_lock;
            case ANCHORMODE: return CommunityMaterial.Icon.cmd_anchor;
            case FOLDER: return CommunityMaterial.Icon.cmd_folder;
            // TEXT has no case of its own and uses this default text icon.
            default: return CommunityMaterial.Icon.cmd_format_text;
        }
    }
}
