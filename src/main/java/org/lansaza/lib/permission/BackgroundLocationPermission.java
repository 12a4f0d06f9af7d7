/*
 * Describes the background location permission: what to request, how to present it, and when a
 * preset needs it. Before API 29 it requests nothing and counts as granted. The same holds on
 * builds where BuildEnv does not require background location. Once it is handled, getCategory
 * switches on the location broker and reports the location update flags.
 */
package org.lansaza.lib.permission;

import android.Manifest;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import res.R;

import org.lansaza.config.BuildEnv;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.brokers.BrokerManager;
import org.lansaza.lib.brokers.BrokerType;
import org.lansaza.lib.brokers.LocationBroker;
import org.lansaza.lib.render.Preset;
import org.lansaza.lib.utils.IdGenerator;

public class BackgroundLocationPermission extends AppPermission {

    /**
     * Set once per class when it loads, from IdGenerator, and returned by getApiLevel.
     */
    private static final int requestCode = IdGenerator.nextId();

    @Override
    public int getApiLevel() {
        return requestCode;
    }

    @Override
    public boolean isAllGranted(@NonNull Context context) {
        // ACCESS_BACKGROUND_LOCATION exists only from API 29. Older devices, and builds that do
        // not require it, report granted without any check.
        if (android.os.Build.VERSION.SDK_INT >= 29 && BuildEnv.isBackgroundLocationRequired()) {
            return super.isPermissionGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        } else {
            return true;
        }
    }

    @Override
    @NonNull
    public String[] getPermissions() {
        // Below API 29 an empty array is returned, so nothing is requested there.
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            return new String[]{
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            };
        } else {
            return new String[0];
        }
    }

    @Override
    public com.mikepenz.iconics.typeface.IIcon getIcon() {
        return CommunityMaterial.Icon.cmd_map_marker;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_permission_bglocation;
    }

    /**
     * The request message reuses the rationale text.
     */
    @Override
    public String getRequestMessage(@NonNull Context context) {
        return getRationale(context);
    }

    @Override
    public String getRationale(@NonNull Context context) {
        return context.getString(R.string.permission_location_background_rationale);
    }

    @Override
    public String getTitle(@NonNull Context context) {
        return context.getString(R.string.permission_location_background);
    }

    @Override
    @WorkerThread
    public UpdateFlags getCategory(@NonNull Context context) {
        // Enables the location broker whether or not the permission is held, unlike
        // CalendarPermission, which checks isAllGranted first. The method is marked worker-thread,
        // so callers keep it off the main thread.
        LocationBroker broker = (LocationBroker) BrokerManager.getInstance(context).getService(BrokerType.LOCATION);
        broker.setEnabled(true);

        return UpdateFlags.LOCATION_FLAGS;
    }

    /**
     * Depends only on the preset's feature flags, not on the SDK level or on BuildEnv.
     */
    @Override
    public boolean isRequiredFor(@NonNull Preset preset) {
        // Background location feature bit
        return preset.getFeatureFlags().hasFlag(524288);
    }
}
