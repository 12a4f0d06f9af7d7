/*
 * Describes the READ_PHONE_STATE permission: one permission string, its icon, title and rationale
 * resources, and the signal update category. The inherited request, match and grant methods all go
 * through getPermissions, so isAllGranted here comes down to the single READ_PHONE_STATE check.
 */
package org.lansaza.lib.permission;

import android.Manifest;
import android.content.Context;

import androidx.annotation.NonNull;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.typeface.IIcon;

import resources.R;

import org.lansaza.config.BuildEnv;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.render.Preset;
import org.lansaza.lib.utils.IdGenerator;

public class PhoneStatePermission extends AppPermission {

    /**
     * The identifier
     */
    private final static int apiLevel = IdGenerator.nextId();

    public PhoneStatePermission() {

    }

    @Override
    @NonNull
    public String[] getPermissions() {
        return new String[] {
                Manifest.permission.READ_PHONE_STATE
        };
    }

    @Override
    public IIcon getIcon() {
        return CommunityMaterial.Icon.cmd_signal;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_permission_signal;
    }

    @Override
    public String getRationale(@NonNull Context context) {
        return context.getString(R.string.permission_phone_state_rationale);
    }

    @Override
    public int getApiLevel() {
        // The id sits in a static field, so it is assigned once when the class is initialised and
        // is shared by every instance of this class.
        return apiLevel;
    }

    @Override
    public String getTitle(@NonNull Context context) {
        return context.getString(R.string.permission_phone_state);
    }

    @Override
    public UpdateFlags getCategory(@NonNull Context context) {
        return UpdateFlags.SIGNAL_FLAGS;
    }

    @Override
    public boolean isRequiredFor(@NonNull Preset preset) {
        // Required whenever the build environment demands phone state, whatever the preset;
        // otherwise only when the preset's feature flags contain the value 4096.
        return BuildEnv.get().isPhoneStateRequired() || preset.getFeatureFlags().has(4096);
    }

}
