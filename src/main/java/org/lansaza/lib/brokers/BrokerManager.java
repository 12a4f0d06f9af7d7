/*
 * Keeps one instance per process that holds the brokers by type, creating each on first request
 * and passing visibility changes, broadcasts and update requests to them. Creating a broker merges
 * its actions into the shared foreground and background filters. setVisible then re-registers the
 * two receivers so the new actions are heard. Broadcasts come back through IntentForwarder to
 * dispatchIntent, which collects every broker's flags into one posted UpdateFlags. reset tears the
 * instance down so the next getInstance builds a fresh one.
 */
package org.lansaza.lib.brokers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;


import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.lansaza.config.BuildEnv;
import org.lansaza.lib.ContentUpdater;
import org.lansaza.lib.KLog;
import org.lansaza.lib.KServiceReceiver;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.extensions.ContextExtensions;
import org.lansaza.lib.scheduler.NetworkUpdateJob;
import org.lansaza.lib.utils.PowerDisplayUtils;
import org.lansaza.lib.utils.ScreenUtils;

/**
 * Holds data brokers and their update.
 */
public class BrokerManager {

    private static final String TAG = KLog.tagFor(BrokerManager.class);

    private final Context mContext;
    private final boolean mIsEditor;
    private final Map<BrokerType, Broker> mServices;
    private final IntentFilter mFgFilter = new IntentFilter();
    private final IntentFilter mBgFilter = new IntentFilter();
    private final BroadcastReceiver mFgReceiver = new IntentForwarder();
    private final BroadcastReceiver mBgReceiver = new IntentForwarder();

    /**
     * Only the application context is stored, so this static reference holds no activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static BrokerManager sInstance;
    private boolean mVisible;
    /**
     * Tracks the receivers that are currently registered, so an unregister is attempted only for
     * those.
     */
    private final Set<BroadcastReceiver> mRegistered = ConcurrentHashMap.newKeySet();

    private BrokerManager(Context appCtx, Boolean startServices) {
        mContext = appCtx.getApplicationContext();
        mServices = new ConcurrentHashMap<>();
        mIsEditor = BuildEnv.isEditor(appCtx);
        mVisible = PowerDisplayUtils.isAnyDisplayOn(appCtx);

        KLog.info(TAG, "Service manager started, editor: %b", mIsEditor);

        // With startServices true these four brokers are created at once and each adds its
        // filters; with false, every broker is created on demand.
        if (startServices) {
            getService(BrokerType.BROADCAST);
            getService(BrokerType.BATTERY);
            getService(BrokerType.TRAFFIC);
            getService(BrokerType.LOCATION);
        }

    }

    public static void reset() {
        if (sInstance != null) {
            // Hiding first drops the foreground receiver and lets brokers stop observing. The
            // brokers are then destroyed, and last the background receiver is dropped, which
            // setVisible(false) leaves registered outside the editor.
            synchronized (sInstance.mServices) {
                try {
                    sInstance.setVisible(false);
                    sInstance.stopServices();
                    sInstance.unregisterReceiver(sInstance.mBgReceiver);
                    sInstance.mServices.clear();
                } catch (Exception e) {
                    KLog.e(TAG, "Unable to clear services", e);
                }
            }
        }
        sInstance = null;
    }

    public static BrokerManager getInstance(@androidx.annotation.NonNull Context appCtx) {
        return initInstance(appCtx, true);
    }

    /**
     * Only the first call's startServices takes effect; later calls return the existing instance
     * unchanged.
     */
    public static synchronized BrokerManager initInstance(@androidx.annotation.NonNull Context appCtx, Boolean startServices ) {
        if (sInstance == null) {
            sInstance = new BrokerManager(appCtx.getApplicationContext(), startServices);
        }
        return sInstance;
    }

    private void stopServices() {
        setVisible(false);
        synchronized (mServices) {
            for (BrokerType type : mServices.keySet()) {
                Broker service = mServices.get(type);
                if (service != null) {
                    service.onDestroy();
                }
            }
        }
    }

    public Broker getService(BrokerType type) {
        boolean newService = false;
        synchronized (mServices) {
            if (!mServices.containsKey(type)) {
                // If type.getInstance returns null, nothing is stored and this method returns
                // null.
                Broker instance = type.getInstance(this);
                if (instance != null) {
                    // Filters are extended before the broker is stored, because setVisible below
                    // registers the receivers with the filters as they then stand.
                    instance.registerFilters(mFgFilter, mBgFilter);
                    mServices.put(type, instance);
                    newService = true;
                }
            }
        }
        // Make sure on visible is triggered after creating new services
        if (newService) {
            // Re-applying the current visibility tells every broker its state, the new one
            // included, and re-registers the receivers so the new actions are received.
            setVisible(mVisible);
        }
        return mServices.get(type);
    }

    // The name most callers use
    public Broker getBroker(BrokerType type) {
        return getService(type);
    }

    /**
     * The cast is unchecked, so a broker that is not a brokerClass fails with ClassCastException
     * where the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    public <T extends Broker> T getServiceAs(BrokerType type, Class<T> brokerClass) {
        return (T)getService(type);
    }

    protected Context getContext() {
        return mContext;
    }

    public boolean isEditor() {
        return mIsEditor;
    }

    protected boolean isVisible() {
        return mVisible;
    }

    protected void dispatchIntent(Intent intent) {
        String action = intent.getAction();
        UpdateFlags flags = new UpdateFlags();
        // All brokers write into one flags object, so a single broadcast posts at most one update.
        synchronized (mServices) {
            for (BrokerType type : mServices.keySet()) {
                mServices.get(type).onIntent(flags, intent);
            }
        }

        if (!flags.isEmpty()) {
            ContentUpdater.getInstance().postFlags(flags);
        }
    }

    public void refresh() {
        setVisible(mVisible);
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        ScreenUtils.INSTANCE.clearCache();

        for (BrokerType type : mServices.keySet()) {
            Broker service = mServices.get(type);
            if (service != null) {
                service.onVisibilityChanged(visible);
            }
        }


        // For example, visible gives both receivers, hidden outside the editor gives the
        // background one only, and hidden in the editor gives neither.
        if (mVisible || !mIsEditor) {
            registerReceiver(mBgReceiver, mBgFilter);
        }

        if (mVisible) {
            registerReceiver(mFgReceiver, mFgFilter);
        } else {
            unregisterReceiver(mFgReceiver);
            if (mIsEditor) {
                unregisterReceiver(mBgReceiver);
            }
        }

        scheduleNetworkUpdate();

        if (!isEditor()) {
            NetworkUpdateJob.Companion.scheduleNext(getContext(), mVisible );
        }

    }

    /**
     * Registers the receiver with the filter as it is now, replacing an earlier registration, so
     * that the actions of brokers created since then are received too, and only once.
     */
    private void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        unregisterReceiver(receiver);
        // From API 33 a receiver registered on a context must say whether it is exported; here it
        // is marked exported.
        if (Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(receiver, filter);
        }
        mRegistered.add(receiver);
    }

    private void unregisterReceiver(BroadcastReceiver receiver) {
        // remove returns false for a receiver that was never registered or was already removed, so
        // that receiver is skipped.
        if (mRegistered.remove(receiver)) {
            try {
                mContext.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // ignore
            }
        }
    }

    public void scheduleNetworkUpdate() {
        NetworkUpdateJob.Companion.requestUpdate(getContext(), false, false, false, false);
    }

    public UpdateFlags requestUpdate(@androidx.annotation.Nullable String brokerName, boolean forceUpdate) {
        UpdateFlags brokerFlags = new UpdateFlags();
        // Outside the service process the request is forwarded through KServiceReceiver and the
        // returned flags stay empty. Only inside that process are the brokers asked directly.
        if (!ContextExtensions.isServiceProcess(mContext)) {
            KServiceReceiver.requestUpdate(getContext(), brokerName, forceUpdate);
        } else {
            for (BrokerType type : mServices.keySet()) {
                Broker broker = mServices.get(type);
                // A null or empty name selects every broker; any other name is matched against the
                // type's toString.
                if (TextUtils.isEmpty(brokerName) || brokerName.equals(type.toString())) {
                    if (broker != null) {
                        broker.request(brokerFlags, forceUpdate);
                    }
                }
            }
        }
        return brokerFlags;
    }

    private static class IntentForwarder extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // If a reset has left no instance, getInstance creates a new one with the default
                // brokers.
                BrokerManager.getInstance(context).dispatchIntent(intent);
            }
        }
    }

}
