/*
 * Represents access to usage statistics. Access is decided by the usage-stats app-op rather than
 * by the runtime permission result, so isAllGranted is replaced as a whole. getPermissions still
 * supplies PACKAGE_USAGE_STATS for the inherited matching and requesting, and isRequiredFor
 * returns false for every preset.
 */
package org.lansaza.lib.permission;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.typeface.IIcon;

import resources.R;

import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.render.Preset;
import org.lansaza.lib.utils.IdGenerator;

public class UsageStatsPermission extends AppPermission {

    /**
     * The identifier
     */
    private final static int apiLevel = IdGenerator.nextId();

    public UsageStatsPermission() {

    }

    /**
     * Reads the app-op mode for this app's uid and package. MODE_DEFAULT counts as granted below M
     * and falls back to the PACKAGE_USAGE_STATS permission check on M and later. Any other mode
     * counts as granted only if it is MODE_ALLOWED, so MODE_IGNORED or MODE_ERRORED give false.
     */
    @Override
    public boolean isAllGranted(@NonNull Context context) {
        AppOpsManager appOps = (AppOpsManager) context
                .getSystemService(Context.APP_OPS_SERVICE);

        // Without an AppOpsManager the permission is reported as not granted.
        if (appOps != null) {
            // checkOpNoThrow returns a mode instead of throwing when the op cannot be checked for
            // this uid and package.
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(), context.getPackageName());
            boolean granted;
            if (mode == AppOpsManager.MODE_DEFAULT) {
                // Below M the default mode counts as granted
                granted = !KAppUtils.isSdkAtLeast(Build.VERSION_CODES.M)
                        || (context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS)
                        == PackageManager.PERMISSION_GRANTED);
            } else {
                granted = mode == AppOpsManager.MODE_ALLOWED;
            }
            return granted;
        }

        return false;
    }

    @Override
    @NonNull
    @RequiresApi(api = Build.VERSION_CODES.M)
    public String[] getPermissions() {
        return new String[] {
                Manifest.permission.PACKAGE_USAGE_STATS
        };
    }

    @Override
    public IIcon getIcon() {
        return CommunityMaterial.Icon.cmd_account_network;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_permission_data_usage;
    }

    @Override
    public String getRationale(@NonNull Context context) {
        return context.getString(R.string.permission_usagestats_desc);
    }

    @Override
    public int getApiLevel() {
        return apiLevel;
    }

    @Override
    public String getTitle(@NonNull Context context) {
        return context.getString(R.string.permission_usagestats);
    }

    @Override
    public UpdateFlags getCategory(@NonNull Context context) {
        return UpdateFlags.NONE_FLAGS;
    }

    @Override
    public boolean isRequiredFor(@NonNull Preset preset) {
        // Always false, so no preset makes this permission required.
        return false;
    }

}
