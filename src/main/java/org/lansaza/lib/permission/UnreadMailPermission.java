/*
 * Groups the permissions needed to read unread mail: phone state, contacts, accounts and the Gmail
 * content provider permission, tied to the calendar update category. isPermissionChecked is
 * overridden so that the inherited isAllGranted ignores the Gmail provider permission when Gmail
 * is not installed. The other three permissions are always checked against the system.
 */
package org.lansaza.lib.permission;

import android.Manifest;
import android.content.Context;

import androidx.annotation.NonNull;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.typeface.IIcon;

import resources.R;

import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.render.Preset;
import org.lansaza.lib.utils.AppUtils;
import org.lansaza.lib.utils.IdGenerator;

public class UnreadMailPermission extends AppPermission {

    /**
     * The identifier
     */
    private final static int apiLevel = IdGenerator.nextId();

    /**
     * The GMail Package
     */
    private static final String GMAIL_PACKAGE = "com.google.android.gm";

    /**
     * Default inner constructor
     */
    public UnreadMailPermission() {

    }

    @NonNull
    @Override
    public String[] getPermissions() {
        // The fourth entry is a plain permission string, not a Manifest constant; it is the one
        // that isPermissionChecked can exempt, so the two literals must stay identical.
        return new String[] {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.GET_ACCOUNTS,
                "com.google.android.gm.permission.READ_CONTENT_PROVIDER"
        };
    }

    @Override
    public IIcon getIcon() {
        return CommunityMaterial.Icon.cmd_email_open;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_permission_unread;
    }

    @Override
    public String getRationale(@NonNull Context context) {
        return context.getString(R.string.permission_unread_rationale);
    }

    @Override
    public int getApiLevel() {
        return apiLevel;
    }

    @Override
    public String getTitle(@NonNull Context context) {
        return context.getString(R.string.permission_unread_state);
    }

    @Override
    public UpdateFlags getCategory(@NonNull Context context) {
        return UpdateFlags.CALENDAR_FLAGS;
    }

    @Override
    public boolean isRequiredFor(@NonNull Preset preset) {
        return preset.getFeatureFlags().has(32768);
    }

    /**
     * Returning false makes the inherited isPermissionGranted report the permission as granted
     * without asking the system. Example: with Gmail absent, isAllGranted depends only on the
     * first three entries; with Gmail installed, all four must be granted.
     */
    @Override
    protected boolean isPermissionChecked(@NonNull Context context, @NonNull String permission) {
        // The Gmail permission only matters when Gmail is installed
        if ("com.google.android.gm.permission.READ_CONTENT_PROVIDER".equals(permission)
                && !AppUtils.isPackageInstalled(context, GMAIL_PACKAGE)) {
            return false;
        }

        return super.isPermissionChecked(context, permission);
    }

}
