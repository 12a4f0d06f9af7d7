/*
 * A folder row with a folder icon and no value text; any action click passes its key to
 * onGlobalSelected.
 */
package org.lansaza.lib.editor.preference;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import org.lansaza.lib.editor.settings.BasePrefFragment;

/**
 * A folder row of the globals list: its key is the folder global's key, and a click opens it.
 */
@SuppressLint("ViewConstructor")
public final class FolderPreference extends BasePreferenceView<FolderPreference> {

    public FolderPreference(@NonNull BasePrefFragment prefFragment, @NonNull String key) {
        super(prefFragment, key);
        setIconDrawable(CommunityMaterial.Icon.cmd_folder);
    }

    @Override
    protected void onActionClicked(int actionId) {
        // Every action id is handled the same way.
        onGlobalSelected(getKey());
    }

    @Override
    protected CharSequence getDisplayValue() {
        // No value text is shown for a folder.
        return "";
    }
}
