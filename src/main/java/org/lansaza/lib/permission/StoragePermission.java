/*
 * Describes the external storage permission, requesting read and write together, and every preset
 * requires it. getCategory reports no update flags. Instead it sends a content-changed broadcast
 * and starts an asynchronous favorites import.
 */
package org.lansaza.lib.permission;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import res.R;

import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.render.Preset;
import org.lansaza.lib.utils.IdGenerator;
import org.lansaza.lib.utils.UpgradeHelper;

public class StoragePermission extends AppPermission {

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
        // Read and write are always requested together, on every API level.
        return new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
    }

    @Override
    public com.mikepenz.iconics.typeface.IIcon getIcon() {
        return CommunityMaterial.Icon.cmd_sd;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_permission_storage;
    }

    @Override
    public String getRationale(@NonNull Context context) {
        return context.getString(R.string.permission_external_storage_rationale);
    }

    @Override
    public String getTitle(@NonNull Context context) {
        return context.getString(R.string.permission_external_storage);
    }

    @Override
    public UpdateFlags getCategory(@NonNull Context context) {
        // Sends the SD_CONTENT_CHANGED broadcast and then starts UpgradeHelper.importFavesAsync,
        // both before returning. Despite these side effects the result is always NONE_FLAGS.
        Intent intent = new Intent("org.lansaza.action.SD_CONTENT_CHANGED");
        context.sendBroadcast(intent);

        UpgradeHelper.importFavesAsync(context);

        return UpdateFlags.NONE_FLAGS;
    }

    @Override
    public boolean isRequiredFor(@NonNull Preset preset) {
        // Required by every preset regardless of its flags or the SDK level.
        return true;
    }
}
