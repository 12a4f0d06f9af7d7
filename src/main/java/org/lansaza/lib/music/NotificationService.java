/*
 * A notification listener that binds to SBNService when created. Once both the binding and the
 * listener connection exist, it pushes notification changes and media-session updates through
 * IMediaService. The notification snapshot itself lives in NotificationInfo; this service only
 * signals that it changed. Media data follows a single MediaController, the first active session,
 * whose callback forwards metadata and playback state. The binding and the listener can connect in
 * either order, so each connection path replays the current sessions and notifications, and every
 * publish step checks mService first.
 */
package org.lansaza.lib.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.annotation.Nullable;

import java.util.List;

import org.lansaza.lib.KLog;
import org.lansaza.lib.services.IMediaService;
import org.lansaza.lib.services.SBNService;

/**
 * The notification listener: it hands the posted notifications and the active media session's
 * track, state and cover to SBNService.
 */
public class NotificationService extends NotificationListenerService
        implements MediaSessionManager.OnActiveSessionsChangedListener {

    private static final String TAG = KLog.tagFor(NotificationService.class);

    private IMediaService mService;
    private MediaSessionManager mSessionManager;
    private MediaController mController;

    /**
     * The binding can finish before or after onListenerConnected. Whichever finishes second finds
     * both ready and sends what the other could not.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IMediaService.Stub.asInterface(service);
            publishNotifications();
            if (mSessionManager != null) {
                // mSessionManager is set only in onListenerConnected, so this replay runs only
                // when the listener connected first.
                onActiveSessionsChanged(mSessionManager.getActiveSessions(componentName()));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Until the service connects again, publishing does nothing. The controller callback
            // stays registered meanwhile.
            mService = null;
        }
    };

    private final MediaController.Callback mCallback = new MediaController.Callback() {
        @Override
        public void onMetadataChanged(@Nullable MediaMetadata metadata) {
            publishTrack(metadata);
        }

        @Override
        public void onPlaybackStateChanged(@Nullable PlaybackState state) {
            publishState(state);
        }
    };

    /**
     * Asks the system to connect the listener again, as it may not after an update of the app.
     */
    public static void requestRebind(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // requestRebind exists only from Android N, so on older versions this method does
            // nothing.
            NotificationListenerService.requestRebind(new ComponentName(context, NotificationService.class));
        }
    }

    private ComponentName componentName() {
        return new ComponentName(this, NotificationService.class);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // BIND_AUTO_CREATE starts SBNService if it is not running. onDestroy releases this
        // binding.
        bindService(new Intent(this, SBNService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onListenerConnected() {
        // The snapshot is stored before publishing, so SBNService sees the current list when it is
        // notified.
        NotificationInfo.setNotifications(this, getActiveNotifications());
        mSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
        // Reading sessions through this listener's component needs notification access. Without
        // it, the SecurityException is logged and only notifications are published.
        try {
            mSessionManager.addOnActiveSessionsChangedListener(this, componentName());
            onActiveSessionsChanged(mSessionManager.getActiveSessions(componentName()));
        } catch (SecurityException e) {
            KLog.warn(TAG, "Unable to read media sessions", e);
        }
        publishNotifications();
    }

    @Override
    public void onListenerDisconnected() {
        if (mSessionManager != null) {
            mSessionManager.removeOnActiveSessionsChangedListener(this);
        }
        super.onListenerDisconnected();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The whole active list is read again rather than patched with sbn, so the snapshot
        // matches what the system holds.
        NotificationInfo.setNotifications(this, getActiveNotifications());
        publishNotifications();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        NotificationInfo.setNotifications(this, getActiveNotifications());
        publishNotifications();
    }

    /**
     * Follows the first active session, the one the system ranks as most recent.
     */
    @Override
    public void onActiveSessionsChanged(@Nullable List<MediaController> controllers) {
        // A null or empty list clears the followed controller. The previous controller's callback
        // is unregistered first, so the old session stops reporting.
        MediaController controller = controllers != null && !controllers.isEmpty() ? controllers.get(0) : null;
        if (mController != null) {
            mController.unregisterCallback(mCallback);
        }
        mController = controller;
        // Without mService, the controller is stored but gets no callback. onServiceConnected
        // calls this method again later, and that call registers it.
        if (controller != null && mService != null) {
            controller.registerCallback(mCallback);
            try {
                mService.setSource(controller.getPackageName());
            } catch (Exception e) {
                KLog.warn(TAG, "Unable to set source", e);
            }
            // The current metadata and state are sent at once rather than waiting for the
            // session's next change.
            publishTrack(controller.getMetadata());
            publishState(controller.getPlaybackState());
        }
    }

    private void publishNotifications() {
        if (mService != null) {
            try {
                mService.notifyNotificationsChanged();
            } catch (Exception e) {
                KLog.warn(TAG, "Unable to publish notifications", e);
            }
        }
    }

    private void publishTrack(@Nullable MediaMetadata metadata) {
        // Null metadata sends nothing, so the previously published track stays.
        if (mService == null || metadata == null) {
            return;
        }
        try {
            mService.setTrackInfo(metadata.getString(MediaMetadata.METADATA_KEY_ALBUM),
                    metadata.getString(MediaMetadata.METADATA_KEY_ARTIST),
                    metadata.getString(MediaMetadata.METADATA_KEY_TITLE),
                    metadata.getLong(MediaMetadata.METADATA_KEY_DURATION),
                    metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI));
            Bitmap art = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
            mService.setAlbumArt(art);
            if (mController != null) {
                // The queue comes from the followed controller, not from the metadata, and is
                // skipped when no controller is followed.
                mService.setQueue(mController.getQueue());
            }
        } catch (Exception e) {
            KLog.warn(TAG, "Unable to publish track", e);
        }
    }

    private void publishState(@Nullable PlaybackState state) {
        if (mService == null || state == null) {
            return;
        }
        try {
            // The raw PlaybackState constant is passed on, along with the position the player last
            // reported; neither is extrapolated here.
            mService.updatePlaybackState(state.getState());
            mService.seekTo(state.getPosition());
        } catch (Exception e) {
            KLog.warn(TAG, "Unable to publish playback state", e);
        }
    }

    @Override
    public void onDestroy() {
        // Teardown runs in reverse order: session updates stop first, then the controller callback
        // is dropped, then the binding is released.
        if (mSessionManager != null) {
            mSessionManager.removeOnActiveSessionsChangedListener(this);
        }
        if (mController != null) {
            mController.unregisterCallback(mCallback);
        }
        unbindService(mConnection);
        super.onDestroy();
    }
}
