/*
 * Describes the outgoing call permission: it requests CALL_PHONE, supplies its icon and strings,
 * and maps to no update flags. A preset needs it only when its feature flags carry the phone call
 * bit.
 */
package org.lansaza.lib.permission;

import android.Manifest;
import android.content.Context;

import androidx.annotation.NonNull;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import res.R;

import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.render.Preset;
import org.lansaza.lib.utils.IdGenerator;

public class PhonePermission extends AppPermission {
    /**
     * One code per class, fixed at class load from IdGenerator and exposed through getApiLevel.
     */
    private static final int requestCode = IdGenerator.nextId();

    @Override
    public int getApiLevel() {
        return requestCode;
    }

    @Override
    @NonNull
    public String[] getPermissions() {
        // The same single permission is requested on every API level.
        return new String[]{
                Manifest.permission.CALL_PHONE,
        };
    }

    @Override
    public com.mikepenz.iconics.typeface.IIcon getIcon() {
        return CommunityMaterial.Icon.cmd_phone_outgoing;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_permission_call;
    }

    @Override
    public String getRationale(@NonNull Context context) {
        return context.getString(R.string.permission_call_rationale);
    }

    @Override
    public String getTitle(@NonNull Context context) {
        return context.getString(R.string.permission_call);
    }

    /**
     * No side effects and no update flags; granting it triggers no refresh category.
     */
    @Override
    public UpdateFlags getCategory(@NonNull Context context) {
        return UpdateFlags.NONE_FLAGS;
    }

    @Override
    public boolean isRequiredFor(@NonNull Preset preset) {
        // Phone call feature bit
        return preset.getFeatureFlags().hasFlag(65536);
    }
}
