/*
 * Keeps one process-wide tracker tied to the application's FirebaseAnalytics instance and sends UI
 * events and user properties through it. Construction pushes the current weather source, location
 * mode, widget size mode and launcher package as user properties. setUserProperties can be called
 * again to refresh them. Each log method fills a Bundle with item id and name, plus category and
 * group for presets, and logs it under a fixed event name.
 */
package org.lansaza.lib.utils;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.lansaza.config.WeatherConfig;
import org.lansaza.config.WidgetConfig;
import org.lansaza.lib.AppSettings;
import org.lansaza.lib.KLog;
import org.lansaza.lib.ModuleResource;
import org.lansaza.lib.extensions.ContextExtensions;

/**
 * Wrapper class to interact with the Firebase Analytics library
 */
public class AnalyticsTracker {
    /**
     * Created on the first getInstance call and reused afterwards, so later Context arguments are
     * ignored.
     */
    private static AnalyticsTracker instance = null;
    private static final String TAG = KLog.tagFor(AnalyticsTracker.class);

    private final FirebaseAnalytics firebaseAnalytics;

    /**
     * Builds a new instance of AnalyticsTracker
     *
     * @param context the Context of the app
     */
    private AnalyticsTracker(@NonNull Context context) {
        // Only the analytics object is stored, and it is taken from the application context, so
        // the static instance keeps no reference to the caller's Context.
        firebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
        setUserProperties(context);
    }

    /**
     * @param context the Context of the app
     * @return an instance of AnalyticsTracker
     */
    public static AnalyticsTracker getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker(context);
        }
        return instance;
    }


    public void logDrawerClick(String nav) {
        // A null or empty nav logs nothing; the same string fills both the id and the name.
        if (!TextUtils.isEmpty(nav)) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, nav);
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, nav);
            firebaseAnalytics.logEvent("click_drawer", params);
        }

    }

    public void logFunctionSelect(String id) {
        if (!TextUtils.isEmpty(id)) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, id);
            firebaseAnalytics.logEvent("select_function", params);
        }
    }

    public void logPresetLoad(String category, ModuleResource resource) {
        // Presets from built-in groups produce no event; resource must be non-null.
        if (ModuleResource.isBuiltInGroup(resource.getGroup())) {
            return;
        }
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        params.putString(FirebaseAnalytics.Param.GROUP_ID, resource.getGroup());
        params.putString(FirebaseAnalytics.Param.ITEM_ID, resource.getName());
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, resource.getName());
        firebaseAnalytics.logEvent("load_preset", params);
    }

    /**
     * Unlike logDrawerClick, this logs even when nav is null or empty.
     */
    public void logLoadTabSelect(String nav) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, nav);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, nav);
        firebaseAnalytics.logEvent("select_load_tab", params);
    }

    public void setUserProperties(Context context) {
        // Each value goes through toString, so every getter here must return non-null.
        firebaseAnalytics.setUserProperty("config_weather", WeatherConfig.Companion.getInstance(context).getWeatherSource().toString());
        firebaseAnalytics.setUserProperty("config_location_mode", AppSettings.getInstance(context).getLocationMode(true).toString());
        firebaseAnalytics.setUserProperty("config_widget_size_mode", WidgetConfig.Companion.getInstance(context).getSizeMode().toString());
        firebaseAnalytics.setUserProperty("user_launcher", ContextExtensions.getLauncherPackage(context));
    }

    public void setProStatus(String isPro) {
        // The value is stored exactly as passed, as a string user property.
        firebaseAnalytics.setUserProperty("has_pro", isPro);
    }

    public void setPurchaseState(String state) {
        firebaseAnalytics.setUserProperty("purchase_state", state);
    }

}
