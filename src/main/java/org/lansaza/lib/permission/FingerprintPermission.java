/*
 * Describes the fingerprint permission with its icon and strings. It maps to no update flags, and
 * whether a preset needs it depends only on the SDK level, not on the preset itself.
 */
package org.lansaza.lib.permission;

import android.Manifest;
import android.content.Context;

import androidx.annotation.NonNull;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import res.R;

import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.render.Preset;
import org.lansaza.lib.utils.IdGenerator;

public class FingerprintPermission extends AppPermission {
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
        // Only USE_FINGERPRINT is requested, on every API level.
        return new String[]{
                Manifest.permission.USE_FINGERPRINT,
        };
    }

    @Override
    public com.mikepenz.iconics.typeface.IIcon getIcon() {
        return CommunityMaterial.Icon.cmd_fingerprint;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_permission_fingerprint;
    }

    @Override
    public String getRationale(@NonNull Context context) {
        return context.getString(R.string.permission_fingerprint_desc);
    }

    @Override
    public String getTitle(@NonNull Context context) {
        return context.getString(R.string.permission_fingerprint);
    }

    @Override
    public UpdateFlags getCategory(@NonNull Context context) {
        return UpdateFlags.NONE_FLAGS;
    }

    @Override
    public boolean isRequiredFor(@NonNull Preset preset) {
        // The preset is ignored: every preset requires this permission whenever
        // KAppUtils.isSdkAtLeast(23) holds.
        return KAppUtils.isSdkAtLeast(23);
    }
}
