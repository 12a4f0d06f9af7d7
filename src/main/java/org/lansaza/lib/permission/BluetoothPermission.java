/*
 * Describes the Bluetooth permission: which runtime permission to request for the API level, its
 * icon and strings, and its update flags. It also decides whether a preset's feature flags call
 * for it.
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

public class BluetoothPermission extends AppPermission {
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
        // API 31 introduced BLUETOOTH_CONNECT as a runtime permission, so older levels request
        // BLUETOOTH_ADMIN instead.
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            return new String[]{
                    Manifest.permission.BLUETOOTH_CONNECT,
            };
        } else {
            return new String[]{
                    Manifest.permission.BLUETOOTH_ADMIN,
            };
        }

    }

    @Override
    public com.mikepenz.iconics.typeface.IIcon getIcon() {
        return CommunityMaterial.Icon.cmd_google_nearby;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_permission_bluetooth;
    }

    @Override
    public String getRationale(@NonNull Context context) {
        return context.getString(R.string.permission_bt_rationale);
    }

    @Override
    public String getTitle(@NonNull Context context) {
        return context.getString(R.string.permission_bt);
    }

    /**
     * Maps to BIT_32_FLAGS and has no side effects, unlike the location, calendar and storage
     * permissions.
     */
    @Override
    public UpdateFlags getCategory(@NonNull Context context) {
        return UpdateFlags.BIT_32_FLAGS;
    }

    @Override
    public boolean isRequiredFor(@NonNull Preset preset) {
        // Bluetooth feature bit
        return preset.getFeatureFlags().hasFlag(1048576);
    }
}
