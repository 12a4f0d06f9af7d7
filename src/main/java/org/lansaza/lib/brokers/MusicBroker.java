/*
 * Exposes the current media session's state, metadata, position and cover art, and sends
 * play/pause, next and previous keys, by binding to SBNService and forwarding each call over the
 * IMediaService binder. Binding is attempted only when notification-listener access is granted. It
 * is attempted at construction, by refresh() while unbound, and whenever the broker becomes
 * visible without a live binder. Each getter checks both the bind result and the binder. With no
 * binder or on RemoteException it returns a fallback: placeholder values when isEditor() is true,
 * empty or zero values otherwise. onDestroy releases the binding.
 */
package org.lansaza.lib.brokers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.KeyEvent;

import org.lansaza.lib.KLog;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.music.MediaState;
import org.lansaza.lib.options.MusicAction;
import org.lansaza.lib.services.IMediaService;
import org.lansaza.lib.services.SBNService;
import org.lansaza.lib.utils.NotificationUtils;

public class MusicBroker extends Broker {

    private static final String TAG = KLog.tagFor(MusicBroker.class);

    /**
     * Binder proxy set in onServiceConnected and cleared in onServiceDisconnected; while it is
     * null every getter returns its fallback.
     */
    IMediaService mISBNService;

    /**
     * Result of the last bindService call; getters require it to be true together with a non-null
     * binder.
     */
    private boolean mServiceBound = false;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mISBNService = IMediaService.Stub.asInterface(service);
            // Once the binder arrives, dispatching the cover and progress flags prompts consumers
            // to re-read values that earlier came back as fallbacks.
            dispatch(UpdateFlags.MUSIC_COVER_FLAGS);
            dispatch(UpdateFlags.MUSIC_PROGRESS_FLAGS);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mISBNService = null;
        }
    };

    protected MusicBroker(BrokerManager brokerManager) {
        super(brokerManager);
        bindService();
    }

    private void unbindService() {
        // Unbinding is only attempted after a successful bind, and any exception the platform
        // throws here, such as for an already released connection, is swallowed.
        if (mServiceConnection != null && mServiceBound) {
            try {
                getContext().unbindService(mServiceConnection);
            } catch (Exception ignore) {}
        }
    }

    private void bindService() {
        // Any earlier binding is released first, so a rebind from refresh or a visibility change
        // replaces it instead of adding a second binding of the same connection.
        unbindService();
        // Without notification-listener access no bind is attempted, so the getters go on
        // returning their fallbacks until a later rebind succeeds.
        if (NotificationUtils.isNotificationListenerEnabled(getContext())) {
            final Intent intent = new Intent(getContext(), SBNService.class);
            mServiceBound = getContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            KLog.warn(TAG, "Not registering service since Notification access not granted");
        }
    }


    public MediaState getMediaState() {
        if (mServiceBound && mISBNService != null) {
            try {
                // The service reports the state as an ordinal into MediaState.values(), e.g. 2
                // selects the third constant; only RemoteException is caught, so the value must
                // lie within that array.
                return MediaState.values()[mISBNService.getMediaState()];
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get music package: " + e.getMessage());
            }
        }
        return MediaState.NONE;
    }

    public String getAlbum() {
        if (mServiceBound && mISBNService != null) {
            try {
                return mISBNService.getAlbum();
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get album: " + e.getMessage());
            }
        }
        return isEditor() ? "Album Name" : "";
    }

    public String getArtist() {
        if (mServiceBound && mISBNService != null) {
            try {
                return mISBNService.getArtist();
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get artist: " + e.getMessage());
            }
        }
        return isEditor() ? "Artist Name" : "";
    }

    public int getTitleId() {
        if (mServiceBound && mISBNService != null) {
            try {
                return mISBNService.getQueueIndex();
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get title: " + e.getMessage());
            }
        }
        return 0;
    }

    public String getSubTitle(int subtitleId) {
        if (mServiceBound && mISBNService != null) {
            try {
                return mISBNService.getQueueSubtitle(subtitleId);
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get sub title: " + e.getMessage());
            }
        }
        return isEditor() ? "Queue title" : "";
    }

    public String getQueueTitle(int id) {
        if (mServiceBound && mISBNService != null) {
            try {
                return mISBNService.getQueueTitle(id);
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get title: " + e.getMessage());
            }
        }
        return isEditor() ? "Queue title" : "";
    }

    public String getTrackTitle() {
        if (mServiceBound && mISBNService != null) {
            try {
                return mISBNService.getTitle();
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get title: " + e.getMessage());
            }
        }
        return isEditor() ? "Track Title" : "";
    }

    public int getDuration() {
        if (mServiceBound && mISBNService != null) {
            try {
                // The service works in milliseconds; integer division truncates to whole seconds,
                // e.g. 215750 ms becomes 215.
                long duration = mISBNService.getDuration()/1000;
                return (int) duration;
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get duration: " + e.getMessage());
            }
        }
        // Fallbacks pair with getPosition: 200 and 100 seconds in the editor, a track shown half
        // played, and 1 and 0 otherwise.
        return isEditor() ? 200 : 1;
    }

    public int getPosition() {
        if (mServiceBound && mISBNService != null) {
            try {
                // Truncated the same way as the duration, e.g. 99999 ms becomes 99 seconds.
                long position = mISBNService.getPosition()/1000;
                return (int) position;
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get position: " + e.getMessage());
            }
        }
        return isEditor() ? 100 : 0;
    }

    public int getTrackNumber() {
        if (mServiceBound && mISBNService != null) {
            try {
                return mISBNService.getTrackNumber();
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get title: " + e.getMessage());
            }
        }
        return 0;
    }

    public Bitmap getCoverArt() {
        if (mServiceBound && mISBNService != null) {
            try {
                return mISBNService.getCover();
            } catch (RemoteException | OutOfMemoryError e) {
                KLog.warn(TAG, "Unable to get cover art: " + e.getMessage());
            }
        }
        return null;
    }

    public boolean isPlaying() {
        // Inherits getMediaState's NONE fallback, so an unbound or failing service reads as not
        // playing.
        return getMediaState() == MediaState.PLAYING;
    }

    public void sendMediaAction(MusicAction action) {
        if (mServiceBound && mISBNService != null) {
            try {
                // Each supported action becomes a single media key event; any other action is only
                // logged, and nothing at all is sent while unbound.
                if (action == MusicAction.PLAY_PAUSE) {
                    mISBNService.sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                } else if (action == MusicAction.NEXT) {
                    mISBNService.sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
                } else if (action == MusicAction.PREVIOUS) {
                    mISBNService.sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                } else {
                    KLog.warn(TAG, "Unknown action: " + action);
                }
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable send event: " + action);
            }
        }
    }


    public void refresh() {
        // Without a binder, refresh starts a bind and returns; the service is not asked to refresh
        // on this call, and the connection callback only dispatches update flags.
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

    public String getMusicCoverPath() {
        if (mServiceBound && mISBNService != null) {
            try {
                return mISBNService.getMusicCoverPath();
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get music cover path: " + e.getMessage());
            }
        }
        return "";
    }

    public String getMusicPackage() {
        if (mServiceBound && mISBNService != null) {
            try {
                return mISBNService.getMusicPackage();
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get music package: " + e.getMessage());
            }
        }
        return isEditor() ? "org.music.package" : "";
    }

    @Override
    protected void onDestroy() {
        unbindService();
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        // Becoming visible rebinds if the service disconnected or was never bound; becoming hidden
        // does not unbind.
        if (visible && (mISBNService == null || !mServiceBound)) {
            bindService();
        }
    }
}
