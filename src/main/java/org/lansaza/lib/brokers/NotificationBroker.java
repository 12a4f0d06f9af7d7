/*
 * Exposes the notifications collected by SBNService, mostly one binder call per field, addressed
 * by an index plus an ongoing flag that selects which list the index refers to. Binding requires
 * notification-listener access and is retried by refresh() while unbound and when the broker
 * becomes visible. Most getters return an empty, zero or null fallback when unbound or on
 * RemoteException. Two caches share a lock on TAG: the per-instance mNotifications array, fetched
 * lazily and dropped on the notifications broadcast or a visibility change, and the static
 * sAppNames map of package labels. The image and icon URI getters use the value from
 * getNotificationTime as their path key.
 */
package org.lansaza.lib.brokers;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.lansaza.lib.ContentUri;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KLog;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.services.IMediaService;
import org.lansaza.lib.services.SBNService;
import org.lansaza.lib.utils.NotificationUtils;

public class NotificationBroker extends Broker {

    private static final String TAG = KLog.tagFor(NotificationBroker.class);

    /**
     * Binder proxy; null until onServiceConnected and again after a disconnect, which sends every
     * getter to its fallback.
     */
    IMediaService mISBNService;

    /**
     * Cached result of getNotifications, guarded by the TAG lock; null means the next read fetches
     * a new array from the service.
     */
    StatusBarNotification[] mNotifications;

    /**
     * Package-to-label map shared by every instance, so a visibility change in any instance clears
     * it for all.
     */
    private static final ConcurrentHashMap<String, String> sAppNames = new ConcurrentHashMap<>();
    private boolean mServiceBound = false;
    /**
     * Obtained on the first getAppName call and reused afterwards.
     */
    private PackageManager mPackageManager;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mISBNService = IMediaService.Stub.asInterface(service);
            dispatch(UpdateFlags.NOTIFICATIONS_FLAGS);
            // After dispatching the notification flags, refresh() finds the binder set and asks
            // the service to reload.
            refresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mISBNService = null;
        }
    };

    protected NotificationBroker(BrokerManager brokerManager) {
        super(brokerManager);
        bindService();
    }

    private void unbindService() {
        if (mServiceConnection != null && mServiceBound) {
            try {
                getContext().unbindService(mServiceConnection);
            } catch (Exception ignore) {}
        }
    }

    private void bindService() {
        // An earlier binding is released first so a rebind replaces it instead of stacking a
        // second one.
        unbindService();
        if (NotificationUtils.isNotificationListenerEnabled(getContext())) {
            final Intent intent = new Intent(getContext(), SBNService.class);
            mServiceBound = getContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            KLog.warn(TAG, "Not registering service since Notification access not granted");
        }
    }

    @Override
    protected void onDestroy() {
        unbindService();
    }

    @Override
    protected void onIntent(UpdateFlags flags, Intent intent) {
        // The broadcast added in registerFilters drops the cached array, so the next
        // getNotifications call fetches a fresh one.
        if ("org.lansaza.action.NOTIFICATIONS".equals(intent.getAction())) {
            synchronized (TAG) {
                mNotifications = null;
            }
        }
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        if (visible && (mISBNService == null || !mServiceBound)) {
            bindService();
        }
        // Any visibility change, shown or hidden, empties both caches, so labels and the array are
        // reloaded on the next read.
        synchronized (TAG) {
            sAppNames.clear();
            mNotifications = null;
        }
    }

    @Override
    protected void registerFilters(IntentFilter broadcastFilter, IntentFilter localFilter) {
        // Adds the action that onIntent tests for to the broadcast filter.
        broadcastFilter.addAction("org.lansaza.action.NOTIFICATIONS");
    }

    public String getNotificationPackage(int index, boolean ongoing) {
        if (mServiceBound && mISBNService != null) {
            try {
                return mISBNService.getNotificationPackage(index, ongoing);
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get info from service: " + e.getMessage());
            }
        }
        return "";
    }

    public String getNotificationTag(int index, boolean ongoing) {
        if (mServiceBound && mISBNService != null) {
            try {
                return mISBNService.getNotificationTag(index, ongoing);
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get info from service: " + e.getMessage());
            }
        }
        return "";
    }

    public String getNotificationChannel(int index, boolean ongoing) {
        if (mServiceBound && mISBNService != null) {
            try {
                return mISBNService.getNotificationChannel(index, ongoing);
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get info from service: " + e.getMessage());
            }
        }
        return "";
    }

    public PendingIntent getNotificationIntent(int index, boolean ongoing) {
        if (mServiceBound && mISBNService != null) {
            try {
                return mISBNService.getNotificationIntent(index, ongoing);
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get info from service: " + e.getMessage());
            }
        }
        return null;
    }

    public int getNotificationCount(boolean ongoing) {
        if (mServiceBound && mISBNService != null) {
            try {
                return mISBNService.getNotificationCount(ongoing);
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get info from service: " + e.getMessage());
            }
        }
        return 0;
    }


    public PendingIntent getContentIntent(int index, boolean ongoing) {
        if (mServiceBound && mISBNService != null) {
            try {
                return mISBNService.getNotificationContentIntent(index, ongoing);
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get info from service: " + e.getMessage());
            }
        }
        return null;
    }

    public String getNotificationText(int index, boolean ongoing) {
        if (mServiceBound && mISBNService != null) {
            try {
                return mISBNService.getNotificationText(index, ongoing);
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get info from service: " + e.getMessage());
            }
        }
        return "";
    }

    public Bitmap getNotificationBitmap(int index, boolean ongoing) {
        if (mServiceBound && mISBNService != null) {
            try {
                return mISBNService.getNotificationBitmap(index, ongoing);
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get info from service: " + e.getMessage());
            }
        }
        return null;
    }

    public String getNotificationImageUri(int index, boolean ongoing) {
        if (mServiceBound && mISBNService != null) {
            try {
                // The notification time doubles as the URI key; 0 means the service has no time
                // for that entry, and the method returns "".
                long key = mISBNService.getNotificationTime(index, ongoing);
                if (key != 0) {
                    // API 23 and later name the "icon" provider, older ones "bitmap"; the path is
                    // key, "large", then the index with an "s" prefix for ongoing entries, e.g.
                    // key 12345, index 2, ongoing gives 12345/large/s2.
                    return new ContentUri.Builder()
                            .setProvider(KAppUtils.isSdkAtLeast(23) ? "icon" : "bitmap")
                            .setType("notification")
                            .appendPath(String.valueOf(key))
                            .appendPath("large")
                            .appendPath((ongoing ? "s" : "") + index)
                            .build().toUriString();
                }
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get info from service: " + e.getMessage());
            }
        }
        return "";
    }

    @TargetApi(23)
    public Icon getNotificationLargeIcon(int index, boolean ongoing) {
        if (mServiceBound && mISBNService != null) {
            try {
                return mISBNService.getNotificationLargeIcon(index, ongoing);
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get info from service: " + e.getMessage());
            }
        }
        return null;
    }

    public int getCountForPackage(String pkg) {
        if (mServiceBound && mISBNService != null) {
            try {
                return mISBNService.getAppNotificationCount(pkg);
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get info from service: " + e.getMessage());
            }
        }
        return 0;
    }

    @Nullable
    public StatusBarNotification[] getNotifications() {
        if (mServiceBound && mISBNService != null) {
            try {
                synchronized (TAG) {
                    // The array is fetched once and reused until onIntent or onVisibilityChanged
                    // clears it; check, fetch and return run under the same lock those methods
                    // use.
                    if (mNotifications == null) {
                        mNotifications = mISBNService.getNotifications();
                    }
                    return mNotifications;
                }
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get info from service: " + e.getMessage());
            }
        }
        // Null here means unbound or failed, as opposed to an empty array returned by the service.
        return null;
    }


    public void refresh() {
        // Without a binder a bind is started instead; once it connects, onServiceConnected calls
        // refresh again and reaches the service.
        if (!mServiceBound || mISBNService == null) {
            bindService();
            return;
        }
        try {
            mISBNService.refresh();
        } catch (RemoteException e) {
            KLog.warn(TAG, "Unable to get info from service: " + e.getMessage());
        }
    }

    public int getNotificationFlags(int index, boolean ongoing) {
        if (mServiceBound && mISBNService != null) {
            try {
                return mISBNService.getNotificationFlags(index, ongoing);
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get info from service: " + e.getMessage());
            }
        }
        return 0;
    }

    public String getPackageVersion(String pkg) {
        if (mServiceBound && mISBNService != null) {
            try {
                return mISBNService.getPackageVersion(pkg);
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get info from service: " + e.getMessage());
            }
        }
        // An unknown version is reported as "0" instead of an empty string.
        return "0";
    }

    public String getAppName(int index, boolean ongoing) {
        // The package comes from the service, so an unbound service makes this return "" before
        // any PackageManager lookup.
        String packageName = getNotificationPackage(index, ongoing);
        if (TextUtils.isEmpty(packageName)) {
            return "";
        }
        synchronized (TAG) {
            try {
                if (mPackageManager == null) {
                    mPackageManager = getContext().getPackageManager();
                }
                // The label is looked up on every call; the cache is written here and read back
                // below instead of being consulted first.
                ApplicationInfo appInfo = mPackageManager.getApplicationInfo(packageName, 0);
                String appName = (appInfo != null) ? mPackageManager.getApplicationLabel(appInfo).toString() : "Unknown";
                sAppNames.put(packageName, appName);
            } catch (PackageManager.NameNotFoundException e) {
                // A package the PackageManager cannot find is cached as "Unknown"; any other
                // failure returns "Unknown" without touching the cache.
                sAppNames.put(packageName, "Unknown");
            } catch (Exception e) {
                KLog.warn(TAG, "Unable to get package name", e);
                return "Unknown";
            }
            // Returns the entry just written for this package name.
            return sAppNames.get(packageName);
        }
    }

    public int getNotificationIconId(int index, boolean ongoing) {
        if (mServiceBound && mISBNService != null) {
            try {
                return mISBNService.getNotificationIconId(index, ongoing);
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get info from service: " + e.getMessage());
            }
        }
        return 0;
    }

    @TargetApi(23)
    public Icon getNotificationIcon(int index, boolean ongoing) {
        if (mServiceBound && mISBNService != null) {
            try {
                return mISBNService.getNotificationSmallIcon(index, ongoing);
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get info from service: " + e.getMessage());
            }
        }
        return null;
    }

    public String getNotificationIconUri(int index, boolean ongoing) {
        if (mServiceBound && mISBNService != null) {
            try {
                long key = mISBNService.getNotificationTime(index, ongoing);
                if (key != 0) {
                    if (KAppUtils.isSdkAtLeast(23)) {
                        // Same scheme as the large image URI but with "small", e.g. key 12345,
                        // index 0, not ongoing gives 12345/small/0.
                        return new ContentUri.Builder()
                                .setProvider("icon")
                                .setType("notification")
                                .appendPath(String.valueOf(key))
                                .appendPath("small")
                                .appendPath((ongoing ? "s" : "") + index)
                                .build().toUriString();
                    } else {
                        // Older platforms: point at the icon resource inside the posting package
                        String packageName = getNotificationPackage(index, ongoing);
                        int iconId = getNotificationIconId(index, ongoing);
                        return new Uri.Builder().scheme("res")
                                .authority(packageName)
                                .appendPath(String.valueOf(iconId))
                                .build().toString();
                    }
                }
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get info from service: " + e.getMessage());
            }
        }
        return "";
    }

    public DateTime getNotificationTime(int index, boolean ongoing, DateTimeZone timeZone) {
        if (mServiceBound && mISBNService != null) {
            try {
                long time = mISBNService.getNotificationTime(index, ongoing);
                // No time from the service gives null, the same result as when unbound.
                if (time == 0) {
                    return null;
                }
                // The service value is read as epoch milliseconds in UTC and then moved to the
                // caller's zone, which changes the field values but not the instant.
                return new DateTime(time, DateTimeZone.UTC).withZone(timeZone);
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get info from service: " + e.getMessage());
            }
        }
        return null;
    }

}
