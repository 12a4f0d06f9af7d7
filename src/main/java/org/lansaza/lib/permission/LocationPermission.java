/*
 * Describes the foreground location permission. It matters only when the first weather location,
 * index 0 in WeatherConfig, is automatic. Otherwise isAllGranted reports granted and isRequiredFor
 * reports not needed. getCategory enables the location broker and returns the location update
 * flags.
 */
package org.lansaza.lib.permission;

import android.Manifest;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import res.R;

import org.lansaza.config.WeatherConfig;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.brokers.BrokerManager;
import org.lansaza.lib.brokers.BrokerType;
import org.lansaza.lib.brokers.LocationBroker;
import org.lansaza.lib.render.Preset;
import org.lansaza.lib.utils.IdGenerator;

public class LocationPermission extends AppPermission {

    private static final int requestCode = IdGenerator.nextId();

    @Override
    public int getApiLevel() {
        return requestCode;
    }

    @Override
    public boolean isAllGranted(@NonNull Context context) {
        // A manual first location needs no permission. With an automatic one, only
        // ACCESS_COARSE_LOCATION is checked, though getPermissions asks for fine location as well.
        return !WeatherConfig.Companion.getInstance(context).getLocation(0).isAutomatic()
                || super.isPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);

    }

    @Override
    @NonNull
    public String[] getPermissions() {
        return new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
        };
    }

    @Override
    public com.mikepenz.iconics.typeface.IIcon getIcon() {
        return CommunityMaterial.Icon.cmd_map_marker;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_permission_location;
    }

    @Override
    public String getRationale(@NonNull Context context) {
        return context.getString(R.string.permission_location_rationale);
    }

    @Override
    public String getTitle(@NonNull Context context) {
        return context.getString(R.string.permission_location);
    }


    @Override
    @WorkerThread
    public UpdateFlags getCategory(@NonNull Context context) {
        // Enables the broker without checking the grant first. The method is marked worker-thread,
        // so callers keep it off the main thread.
        LocationBroker broker = (LocationBroker) BrokerManager.getInstance(context).getService(BrokerType.LOCATION);
        broker.setEnabled(true);

        return UpdateFlags.LOCATION_FLAGS;
    }

    @Override
    public boolean isRequiredFor(@NonNull Preset preset) {
        // The context is reached through the preset's root layer. Both the preset's location need
        // and an automatic first location are required, so a location-using preset with a manual
        // location returns false.
        Context context =  preset.getRootLayer().getKContext().getAppContext();
        return preset.getUpdateFlags().needsLocation() && WeatherConfig.Companion.getInstance(context).getLocation(0).isAutomatic();
    }
}
