/*
 * Broadcast receiver that turns app, screen, media and package broadcasts into calls on its
 * KServiceCallbacks. start clears any earlier registration and subscription, then registers two
 * filters on the application context, initializes ConfigProvider and subscribes to ContentUpdater
 * flags, which it passes on as applyUpdateFlags. stop undoes the registration and the
 * subscription. Each onReceive first aligns the Joda-Time default zone with the JVM default, then
 * runs the matching action branches, and finally hands every intent to handleIntent. Static
 * helpers build the variant-suffixed action names, enqueue a WorkManager update and send the
 * package-scoped network-missing broadcast.
 */
package org.lansaza.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.content.IntentFilter;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import org.lansaza.lib.brokers.BrokerType;
import org.lansaza.lib.scheduler.NetworkUpdateJob;
import org.lansaza.config.BuildEnv;
import org.lansaza.config.ConfigProvider;
import org.lansaza.config.variants.PresetVariant;
import org.lansaza.lib.brokers.BrokerManager;
import org.lansaza.lib.tasker.PresetLoadTask;
import org.lansaza.lib.utils.AppUtils;
import org.lansaza.lib.utils.DebugInfoProvider;

/**
 * Receives service broadcasts and forwards them to the {@link KServiceCallbacks}.
 */
public class KServiceReceiver extends BroadcastReceiver {
    private final KServiceCallbacks callback;
    private static final String TAG = KLog.tagFor(KServiceReceiver.class);
    /**
     * Holds the flag subscription made in start. It is disposed in stop and before each new
     * subscription.
     */
    private Disposable refreshDisposable;

    public KServiceReceiver(@NonNull KServiceCallbacks callback) {
        this.callback = callback;
    }

    /**
     * A subscription that has already ended stays in the field until the next start replaces it.
     */
    private void disposeRefresh() {
        if (refreshDisposable != null && !refreshDisposable.isDisposed()) {
            refreshDisposable.dispose();
            refreshDisposable = null;
        }
    }

    public static final String ACTION_LOAD_PRESET = "org.lansaza.action.LOAD_PRESET";
    public static final String ACTION_SWITCH_GLOBAL = "org.lansaza.action.SWITCH_GLOBAL";
    public static final String ACTION_SD_CONTENT_CHANGED = "org.lansaza.action.SD_CONTENT_CHANGED";
    public static final String ACTION_NETWORK_MISSING = "org.lansaza.action.NETWORK_MISSING";

    public static final String EXTRA_WIDGET_ID = "org.lansaza.extra.WIDGET_ID";
    public static final String EXTRA_PRESET_URI = "org.lansaza.extra.PRESET_URI";
    public static final String EXTRA_GLOBAL_NAME = "org.lansaza.extra.GLOBAL_NAME";
    public static final String EXTRA_GLOBAL_VALUE = "org.lansaza.extra.GLOBAL_VALUE";
    public static final String EXTRA_NETWORK_ACTION = "org.lansaza.extra.NETWORK_ACTION";
    public static final String EXTRA_NETWORK_FORCE = "org.lansaza.extra.NETWORK_FORCE";

    /**
     * Action names get a variant suffix ("org.lansaza.action.LOAD_PRESET_" plus the variant name),
     * so each variant receives only its own broadcasts. onReceive matches them by prefix.
     */
    public static String loadPresetAction(PresetVariant variant) {
        // For a variant named "free" this gives "org.lansaza.action.LOAD_PRESET_free". onReceive
        // matches with startsWith, so any suffix reaches the same branch.
        return String.format("%s_%s", ACTION_LOAD_PRESET, variant.getVariantName());
    }

    public static String loadPresetAction(KEnvType variant) {
        return String.format("%s_%s", ACTION_LOAD_PRESET, variant.toString());
    }

    public static String switchGlobalAction(PresetVariant variant) {
         return String.format("%s_%s", ACTION_SWITCH_GLOBAL, variant.getVariantName());
    }

    @Deprecated
    public static String switchGlobalAction(KEnvType variant) {
        return String.format("%s_%s", ACTION_SWITCH_GLOBAL, variant.toString());
    }

    private void applyUpdate(UpdateFlags update) throws Throwable {
        callback.applyUpdateFlags(update.getFlags());
    }

    /**
     * This logs only a fixed message, not the throwable. After onError the flag stream has
     * terminated, so no more updates arrive until start subscribes again.
     */
    private static void logUpdateError(Throwable e) throws Throwable {
        KLog.warn(TAG, "Error on update");
    }

    /**
     * Asks the service process for a broker update: WorkManager runs the network update job there.
     */
    public static void requestUpdate(Context context, @Nullable String brokerName, boolean force) {
        // force_location is true only when brokerName equals the LOCATION broker's name. A null
        // brokerName gives false, because equals is called on the constant side.
        Data data = new Data.Builder()
                .putBoolean("force_location", BrokerType.LOCATION.toString().equals(brokerName))
                .putBoolean("force_all", force)
                .build();
        // There is no unique work name, so every call enqueues another one-time request, even
        // while an earlier one is pending.
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(NetworkUpdateJob.class)
                .setInputData(data).build());
    }

    public static void sendNetworkMissing(Context context, @Nullable String action, boolean force) {
        Intent intent = new Intent();
        // setPackage limits delivery to this app's receivers. The unsuffixed action is matched
        // exactly by the filter in registerActionReceiver.
        intent.setPackage(context.getPackageName());
        intent.setAction(ACTION_NETWORK_MISSING);
        // onReceive has no branch for this action, so these extras are read only by the callback's
        // handleIntent.
        intent.putExtra(EXTRA_NETWORK_ACTION, action);
        intent.putExtra(EXTRA_NETWORK_FORCE, force);
        context.sendBroadcast(intent);
    }

    private void registerActionReceiver(Context context) {
        KLog.info(TAG, "Registering receiver for variant: %s", BuildEnv.get().getVariant().getVariantName());

        Context appContext = context.getApplicationContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction(switchGlobalAction(BuildEnv.get().getVariant()));
        // The two suffixes come from different sources: the switch action uses the BuildEnv
        // variant, the load action uses KAppUtils.getEnvType.
        filter.addAction(loadPresetAction(KAppUtils.getEnvType()));
        filter.addAction("org.lansaza.actions.REFRESH");
        filter.addAction("org.lansaza.actions.RELOAD");
        filter.addAction("org.lansaza.actions.ACTION_CONF_CHANGED");
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(ACTION_SD_CONTENT_CHANGED);
        // Package broadcasts carry a "package:" data URI. A filter with a data scheme matches only
        // intents that have such data, and a filter without one rejects them, so these actions
        // need their own filter.
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addDataScheme("package");
        filter.addAction(ACTION_NETWORK_MISSING);
        if (Build.VERSION.SDK_INT >= 33) {
            // Only this app sends the actions of filter; the system's broadcasts still arrive
            appContext.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            appContext.registerReceiver(this, packageFilter, Context.RECEIVER_EXPORTED);
        } else {
            // Below API 33 both filters are registered without an export flag.
            appContext.registerReceiver(this, filter);
            appContext.registerReceiver(this, packageFilter);
        }
    }

    private void initEnvironment(Context context) {
        ConfigProvider.Companion.getInstance(context).init(context.getApplicationContext());
    }

    public void start(@NonNull Context context) {
        // stop runs first, so calling start again does not leave duplicate registrations or a
        // second flag subscription.
        stop(context);
        registerActionReceiver(context);
        initEnvironment(context);

        // Refresh scheduling
        disposeRefresh();
        // The refresh interval comes from the environment type, and each emitted UpdateFlags goes
        // to applyUpdate.
        this.refreshDisposable = ContentUpdater.getInstance()
                .observeFlags(KAppUtils.getEnvType().getServiceUpdateInterval())
                .subscribe(this::applyUpdate,
                        KServiceReceiver::logUpdateError
                );
    }

    public void stop(@NonNull Context context) {
        try {
            // This throws IllegalArgumentException when the receiver is not registered, for
            // example on the first start.
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException ignore) {
            // Ignore not registered receiver
        }
        disposeRefresh();
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String TAG = this.TAG;
        String action = intent.getAction();
        String updateTag = intent.getStringExtra("org.lansaza.extra.UPDATE_TAG");

        try {
            // 处理与地区有关的
            DateTimeZone timeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
            if (!DateTimeZone.getDefault().equals(timeZone)) {
                DateTimeZone.setDefault(timeZone);
                Log.i(TAG, "TIMEZONE_CHANGED tz set to \"" + timeZone.getID() + "\"");
                callback.applyUpdateFlags(268435472L);
            }
        } catch (IllegalArgumentException e) {
            // forTimeZone rejects zones it cannot map. The error is logged and dispatch continues.
            DebugInfoProvider.INSTANCE.logError(context, e);
            Log.e(TAG, "Could not recognize timezone id", e);
        }

        // Refresh with the given update flags
        if ("org.lansaza.actions.REFRESH".equalsIgnoreCase(action)) {
            UpdateFlags updateFlags = new UpdateFlags();
            if (intent.hasExtra("org.lansaza.extra.UPDATE_FLAGS")) {
                 // If the extra was stored as an int rather than a long, getLongExtra returns the
                 // default 0, which adds no flags.
                 updateFlags.addFlags(intent.getLongExtra("org.lansaza.extra.UPDATE_FLAGS", 0));
            }
            callback.applyUpdateFlags(updateFlags.getFlags());
        } else if ("org.lansaza.actions.ACTION_CONF_CHANGED".equals(action)) {
            initEnvironment(context);
            callback.onConfigChanged();

            BrokerManager.getInstance(context).scheduleNetworkUpdate();
        }

        // Reload all presets
        if ("org.lansaza.actions.RELOAD".equalsIgnoreCase(action)) {
            callback.reloadPresets();
            // Missing extras give a null archive, ids of 0 and execute false.
            callback.loadPreset2(
                    intent.getStringExtra("org.lansaza.extra.PRESET_ARCHIVE"),
                    intent.getIntExtra("org.lansaza.extra.widgetId", 0),
                    intent.getIntExtra("org.lansaza.extra.notificationId", 0),
                    intent.getBooleanExtra("org.lansaza.extra.PRESET_EXTERNAL_LOAD", false));
            BrokerManager.getInstance(context).scheduleNetworkUpdate();
        }

        // 全局切换
        if (action != null && action.startsWith(ACTION_SWITCH_GLOBAL)) {
            // The value is read untyped, so any extra type passes. A missing name or value skips
            // the call. toLowerCase uses the default locale.
            String key = intent.getStringExtra(EXTRA_GLOBAL_NAME);
            Object value = intent.getExtras() != null
                    ? intent.getExtras().get(EXTRA_GLOBAL_VALUE)
                    : null;
            if (key != null && value != null) {
                callback.setGlobal(key.toLowerCase(), value);
            }
        }

        // Load of a preset module
        if (action != null && action.startsWith(ACTION_LOAD_PRESET)) {
            // Presets are reloaded even when the URI is invalid. A missing widget id defaults to
            // -1 here, but to 0 in the RELOAD branch.
            callback.reloadPresets();
            int widgetId = intent.getIntExtra(EXTRA_WIDGET_ID, -1);
            String moduleUri = intent.getStringExtra(EXTRA_PRESET_URI);
            if (ModuleResource.isValid(moduleUri)) {
                new PresetLoadTask(context, widgetId).execute(new ModuleResource.Builder(moduleUri).build());
            }
        }

        if (Intent.ACTION_MEDIA_MOUNTED.equals(action)
                || ACTION_SD_CONTENT_CHANGED.equals(action)) {
            callback.reloadPresets();
        }

        if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            // The data string is the full URI, such as "package:" followed by the package name.
            AppUtils.onPackageChanged(intent.getDataString());
            callback.reloadPresets();
        } else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
            AppUtils.onPackageChanged(intent.getDataString());
            callback.reloadPresets();
        }
        else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            AppUtils.onPackageChanged(intent.getDataString());
            callback.reloadPresets();
        }

        else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            // SCREEN_ON has no branch of its own and reaches only handleIntent.
            callback.reloadPresets();
        }

        // This is called for every action, after any branch above, so the callback sees intents
        // that were already handled.
        callback.handleIntent(intent);
    }

}
