/*
 * Describes one weather plugin service: its package, service class, label and the forecast
 * capabilities it declares in its manifest metadata. The fromComponent and fromResolveInfo
 * factories read the service entry from PackageManager, then readMetaData fills the capability
 * fields. readMetaData needs the package name already set so it can look up resources. fromJson
 * restores the same fields by their serialized names, and the Parcelable methods carry a subset of
 * them in a fixed order. Component names for the service and its optional settings activity are
 * rebuilt from the stored package and class strings.
 */
package org.lansaza.lib.weather;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.StringUtils;
import org.lansaza.lib.KLog;
import org.lansaza.lib.utils.JsonUtils;

public class WeatherPlugin implements Parcelable {

    private static final String TAG = KLog.tagFor(WeatherPlugin.class);

    /**
     * The serialized names are the JSON keys read by fromJson, and several differ from the
     * manifest metadata keys read in readMetaData, such as hourly_forecast_hours versus
     * forecast_hourly_hours.
     */
    @SerializedName("pkg")
    private String mPkg;

    @SerializedName("service")
    private String mService;

    @SerializedName("name")
    private String mName;

    @SerializedName("forecast_days")
    private int mForecastDays;

    @SerializedName("hourly_forecast_hours")
    private int mHourlyForecast;

    @SerializedName("hourly_forecast_step")
    private int mHourlyStep;

    @SerializedName("settings_activity")
    private String mSettingsActivity;

    @SerializedName("extra_info")
    private String mExtraInfo;

    @SerializedName("chance_of_rain")
    private boolean mHasChanceOfRain;

    @SerializedName("precipitations")
    private boolean mHasPrecipitations;

    @SerializedName("hidden")
    private boolean mHidden = false;

    /**
     * Private, so outside code gets instances only through the static factories, CREATOR or
     * fromJson.
     */
    private WeatherPlugin() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    protected WeatherPlugin(Parcel in) {
        mPkg = in.readString();
        mService = in.readString();
        mForecastDays = in.readInt();
        mHasChanceOfRain = in.readByte() != 0;
        mHasPrecipitations = in.readByte() != 0;
        mHourlyForecast = in.readInt();
        // The hidden byte is read only while bytes remain, so a parcel that ends after the hourly
        // count still decodes, leaving mHidden false.
        if (in.dataAvail() > 0) {
            mHidden = in.readByte() != 0;
        }
    }

    public static WeatherPlugin fromComponent(@NonNull PackageManager pm, @NonNull ComponentName cn)
            throws PackageManager.NameNotFoundException {
        // GET_META_DATA is needed for si.metaData to be filled; without it readMetaData receives
        // null and every capability keeps its default. PackageManager throws NameNotFoundException
        // when no such service is installed.
        ServiceInfo si = pm.getServiceInfo(cn, PackageManager.GET_META_DATA);
        WeatherPlugin plugin = new WeatherPlugin();
        plugin.mPkg = si.packageName;
        plugin.mService = si.name;
        plugin.mName = si.loadLabel(pm).toString();
        plugin.readMetaData(pm, si.metaData);

        return plugin;
    }

    public static WeatherPlugin fromJson(@NonNull String jsonString) {
        return JsonUtils.fromJson(jsonString, WeatherPlugin.class);
    }

    /**
     * Takes an already resolved entry and declares no checked exception; ri.serviceInfo must be
     * non-null, and its metaData is filled only if the query asked for GET_META_DATA.
     */
    public static WeatherPlugin fromResolveInfo(@NonNull PackageManager pm, @NonNull ResolveInfo ri) {
        WeatherPlugin plugin = new WeatherPlugin();
        plugin.mPkg = ri.serviceInfo.packageName;
        plugin.mService = ri.serviceInfo.name;
        plugin.mName = ri.loadLabel(pm).toString();
        plugin.readMetaData(pm, ri.serviceInfo.metaData);

        return plugin;
    }

    /**
     * Must run after mPkg is set, because the extra_info_res branch loads resources by package
     * name. A null bundle returns at once, so mHourlyStep stays at its field default of 0, whereas
     * a bundle without forecast_hourly_step gives 1.
     */
    private void readMetaData(@NonNull PackageManager pm, @Nullable Bundle bundle) {
        if (bundle == null) {
            return;
        }
        mForecastDays = bundle.getInt("forecast_days", 0);
        mHourlyForecast = bundle.getInt("forecast_hourly_hours", 0);
        mHourlyStep = bundle.getInt("forecast_hourly_step", 1);
        mHasChanceOfRain = bundle.getBoolean("rain_chance", false);
        mHasPrecipitations = bundle.getBoolean("rain", false);
        mSettingsActivity = bundle.getString("settings_activity", "");
        mHidden = bundle.getBoolean("hidden", false);
        // A resource ID takes precedence over the plain extra_info string; if resolving it throws,
        // the error is only logged and mExtraInfo stays null rather than empty.
        if (bundle.containsKey("extra_info_res")) {
            try {
                Resources resources = pm.getResourcesForApplication(mPkg);
                mExtraInfo = resources.getString(bundle.getInt("extra_info_res"));
            } catch (Exception e) {
                KLog.warn(TAG, "Unable to resolve plugin extra info", e);
            }
        } else {
            mExtraInfo = bundle.getString("extra_info", "");
        }

    }

    public String getExtraInfo() {
        return mExtraInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor; the label, hourly step, settings activity and
        // extra info are not written, so they read back as null or 0.
        dest.writeString(mPkg);
        dest.writeString(mService);
        dest.writeInt(mForecastDays);
        dest.writeByte((byte) (mHasChanceOfRain ? 1 : 0));
        dest.writeByte((byte) (mHasPrecipitations ? 1 : 0));
        dest.writeInt(mHourlyForecast);
        dest.writeByte((byte) (mHidden ? 1 : 0));
    }

    public static final Creator<WeatherPlugin> CREATOR = new Creator<WeatherPlugin>() {
        @Override
        public WeatherPlugin createFromParcel(Parcel in) {
            return new WeatherPlugin(in);
        }

        @Override
        public WeatherPlugin[] newArray(int size) {
            return new WeatherPlugin[size];
        }
    };

    public int getForecastDays() {
        return mForecastDays;
    }

    public int getHourlyForecast() {
        return mHourlyForecast;
    }

    public int getHourlyStep() {
        return mHourlyStep;
    }

    public String getShortComponentName() {
        return getComponentName().flattenToShortString();
    }

    public String getName() {
        return mName;
    }

    public String getPackageName() {
        return mPkg;
    }

    public String getServiceName() {
        return mService;
    }

    public @NonNull ComponentName getComponentName() {
        // Joins package and service as pkg/service and parses it back; a service name beginning
        // with a dot is taken relative to the package by unflattenFromString.
        return ComponentName.unflattenFromString(mPkg + "/" + mService);
    }

    public @Nullable ComponentName getSettingsComponentName() {
        // readMetaData stores an absent settings_activity as an empty string, which yields null
        // here.
        if (!StringUtils.isEmpty(mSettingsActivity)) {
            return ComponentName.unflattenFromString(mPkg + "/" + mSettingsActivity);
        }
        return null;
    }

    public boolean hasChanceOfRain() {
        return mHasChanceOfRain;
    }

    public boolean hasPrecipitations() {
        return mHasPrecipitations;
    }

    public boolean isHidden() {
        return mHidden;
    }
}
