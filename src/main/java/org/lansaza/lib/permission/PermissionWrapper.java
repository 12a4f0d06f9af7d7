/*
 * Adapts any array of permission strings to AppPermission so that a preset can request them. The
 * title and the rationale are both built from each permission's last dotted part, joined by
 * commas. There is no icon, the category is NONE_FLAGS, and every preset counts as needing it.
 */
package org.lansaza.lib.permission;

import android.content.Context;

import androidx.annotation.NonNull;

import com.mikepenz.iconics.typeface.IIcon;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.render.Preset;
import org.lansaza.lib.utils.IdGenerator;

/**
 * Any set of raw permission strings (such as the ones a fitness client asks for) as an
 * {@link AppPermission}, made for a preset that needs them: titled by the permissions' names,
 * with no icon and no category of its own.
 */
public class PermissionWrapper extends AppPermission {

    /**
     * Drawn once per instance from IdGenerator.nextId() and returned by getApiLevel for the
     * wrapper's whole life.
     */
    private final int apiLevel = IdGenerator.nextId();
    private final String[] permissions;

    public PermissionWrapper(@NonNull String[] permissions) {
        // The array is kept by reference, and getPermissions hands back this same array.
        this.permissions = permissions;
    }

    @NonNull
    @Override
    public String[] getPermissions() {
        return permissions;
    }

    /**
     * "android.permission.ACTIVITY_RECOGNITION" is titled "ACTIVITY_RECOGNITION".
     */
    @Override
    public String getTitle(@NonNull Context context) {
        List<String> names = new ArrayList<>();
        for (String permission : permissions) {
            // lastIndexOf gives -1 when there is no dot, so a string without one is kept whole; an
            // empty array joins to an empty title.
            names.add(permission.substring(permission.lastIndexOf('.') + 1));
        }
        return StringUtils.join(names, ", ");
    }

    @Override
    public String getRationale(@NonNull Context context) {
        return getTitle(context);
    }

    @Override
    public int getApiLevel() {
        return apiLevel;
    }

    @Override
    public IIcon getIcon() {
        return null;
    }

    @Override
    public int getIconRes() {
        return 0;
    }

    @Override
    public UpdateFlags getCategory(@NonNull Context context) {
        return UpdateFlags.NONE_FLAGS;
    }

    @Override
    public boolean isRequiredFor(@NonNull Preset preset) {
        return true;
    }
}
