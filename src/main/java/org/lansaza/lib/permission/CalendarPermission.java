/*
 * Describes the calendar read permission: what to request, how to present it, and when a preset
 * needs it. getCategory also enables the calendar broker, but only once the inherited isAllGranted
 * check passes. It returns the hourly tick flags in every case.
 */
package org.lansaza.lib.permission;

import android.Manifest;
import android.content.Context;

import androidx.annotation.NonNull;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import res.R;

import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.brokers.BrokerManager;
import org.lansaza.lib.brokers.BrokerType;
import org.lansaza.lib.brokers.CalendarBroker;
import org.lansaza.lib.render.Preset;
import org.lansaza.lib.utils.IdGenerator;

public class CalendarPermission extends AppPermission {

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
        return new String[]{
                Manifest.permission.READ_CALENDAR
        };
    }

    @Override
    public com.mikepenz.iconics.typeface.IIcon getIcon() {
        return CommunityMaterial.Icon.cmd_calendar;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_permission_calendar;
    }

    @Override
    public String getRationale(@NonNull Context context) {
        return context.getString(R.string.permission_calendar_rationale);
    }

    @Override
    public String getTitle(@NonNull Context context) {
        return context.getString(R.string.permission_calendar);
    }

    @Override
    public UpdateFlags getCategory(@NonNull Context context) {
        // When the permission is not held the broker is left as it was. The flags below are still
        // returned either way.
        if (isAllGranted(context)) {
            CalendarBroker broker = (CalendarBroker) BrokerManager.getInstance(context).getService(BrokerType.CALENDAR);
            broker.setEnabled(true);
        }
        return UpdateFlags.TICK_HOUR_FLAGS;
    }

    @Override
    public boolean isRequiredFor(@NonNull Preset preset) {
        // Calendar feature bit
        return preset.getFeatureFlags().hasFlag(128);
    }
}
