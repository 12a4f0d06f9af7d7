package org.lansaza.lib.permission;

import android.Manifest;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.n1_2;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import res.AppResources.DrawableRes;
import res.AppResources.StringRes;

import org.lansaza.config.WeatherConfig;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.brokers.BrokerManager;
import org.lansaza.lib.brokers.BrokerType;
import org.lansaza.lib.brokers.LocationBroker;
import org.lansaza.lib.render.Preset;
import org.lansaza.lib.utils.IdGenerator;

public class LocationPermission extends AppPermission {

    /**
     * Assigned once when the class loads, and returned by getApiLevel.
     */
    private static final int requestCode = IdGenerator.nextId();

    @Override
    public int getApiLevel() {
        return requestCode;
    }

    /**
     * Without a valid location 0, this counts as granted. Otherwise only ACCESS_COARSE_LOCATION is
     * checked, though getPermissions also asks for fine location.
     */
    @Override
    public boolean isAllGranted(@NonNull Context context) {
        return !WeatherConfig.Companion.getInstance(context).getLocation(0).isValid()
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
        return CommunityMaterial.a_2.cmd_map_marker;
    }

    @Override
    public int getIconRes() {
        return DrawableRes.ic_permission_location;
    }

    @Override
    public String getRationale(@NonNull Context context) {
        return context.getString(StringRes.permission_location_rationale);
    }

    @Override
    public String getTitle(@NonNull Context context) {
        return context.getString(StringRes.permission_location);
    }


    @Override
    @n1_2
    public UpdateFlags getCategory(@NonNull Context context) {
        LocationBroker broker = (LocationBroker) BrokerManager.getInstance(context).getService(BrokerType.LOCATION);
        broker.setEnabled(true);

        return UpdateFlags.LOCATION_FLAGS;
    }

    /**
     * Required only when the preset needs location updates and location 0 is valid. The context
     * comes from the preset's root layer.
     */
    @Override
    public boolean isRequiredFor(@NonNull Preset preset) {
        Context context =  preset.getRootLayer().getKContext().getContext();
        return preset.getUpdateFlags().needsLocation() && WeatherConfig.Companion.getInstance(context).getLocation(0).isValid();
    }
}
