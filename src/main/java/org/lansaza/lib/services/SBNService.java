/*
 * Bound service that serves music and notification state to clients through an IMediaService
 * binder. Binder setters call private methods that change the shared MusicState and then call
 * sendUpdate with the matching update flags. Some setters also call requestSave with the music
 * cache key, and saveState and restoreState persist that same key. Notification queries are passed
 * straight through to static NotificationInfo methods. On creation, and on each refresh or
 * startNotificationService call, the service starts NotificationService and asks it to rebind.
 */
package org.lansaza.lib.services;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Set;

import org.lansaza.lib.KLog;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.music.MediaState;
import org.lansaza.lib.music.MusicState;
import org.lansaza.lib.music.NotificationInfo;
import org.lansaza.lib.music.NotificationService;

public class SBNService extends BaseService {

    private static final String TAG = KLog.tagFor(SBNService.class);

    /**
     * Broadcast by notifyNotificationsChanged, together with the notification update flags.
     */
    public static final String ACTION_NOTIFICATIONS_CHANGED = "org.lansaza.action.NOTIFICATIONS";

    /**
     * Id passed to requestSave and the key under which saveState writes, and restoreState reads,
     * the music state.
     */
    private static final String CACHE_MUSIC = "music";

    /**
     * Not final because restoreState can swap in a newer instance read from the cache. Every
     * binder method reads this field again on each call, so it always sees the current instance.
     */
    private MusicState mMusicState = new MusicState();

    /**
     * Returned from onBind. Setters change state and signal updates, while getters read the
     * current MusicState or NotificationInfo.
     */
    private final IMediaService.Stub mBinder = new IMediaService.Stub() {


        @Override
        public void startNotificationService() {
            SBNService.this.startNotificationService();
        }

        @Override
        public void refresh() {
            // Refresh does exactly what startNotificationService does: it restarts the listener
            // service, requests a rebind and pushes the music flags.
            SBNService.this.startNotificationService();
        }

        @Override
        public void updatePlaybackState(int playbackState) {
            SBNService.this.updatePlaybackState(playbackState);
        }

        @Override
        public void setAlbumArt(Bitmap art) {
            SBNService.this.setAlbumArt(art);
        }

        @Override
        public void setTrackInfo(String album, String artist, String title, long duration, String artUri) {
            SBNService.this.setTrackInfo(album, artist, title, duration, artUri);
            // Only track info, source, queue and media state changes request a save. Playback
            // state, cover art and seek changes update listeners without asking for the cache to
            // be written.
            requestSave(CACHE_MUSIC);
        }

        @Override
        public void setSource(String id) {
            SBNService.this.setSource(id);
            requestSave(CACHE_MUSIC);
        }

        @Override
        public void setQueue(List<MediaSession.QueueItem> queue) {
            SBNService.this.setQueue(queue);
            requestSave(CACHE_MUSIC);
        }

        @Override
        public String getPlayerLabel() {
            return mMusicState.getPlayerLabel(SBNService.this);
        }

        @Override
        public String getMusicText() {
            return SBNService.this.getMusicText();
        }

        @Override
        public String getTitle() {
            return mMusicState.getTitle();
        }

        @Override
        public String getArtist() {
            return mMusicState.getArtist();
        }

        @Override
        public String getAlbum() {
            return mMusicState.getAlbum();
        }

        @Override
        public Bitmap getCover() {
            return mMusicState.getCover();
        }

        @Override
        public String getMusicCoverPath() {
            return mMusicState.getArtUri();
        }

        @Override
        public String getMusicPackage() {
            return mMusicState.getSource();
        }

        @Override
        public int getTrackNumber() {
            // Turns the zero-based queue index into a one-based track number, so index 0 is
            // reported as track 1.
            return mMusicState.getQueueIndex() + 1;
        }

        @Override
        public void sendMediaKey(int keyCode) {
            // A key press: down, then up
            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }

        @Override
        public String getQueueTitle(int index) {
            return mMusicState.getQueueTitle(index);
        }

        @Override
        public String getQueueSubtitle(int index) {
            return mMusicState.getQueueSubtitle(index);
        }

        @Override
        public long getPosition() {
            return mMusicState.getPosition();
        }

        @Override
        public long getDuration() {
            return mMusicState.getDuration();
        }

        @Override
        public int getMediaState() {
            // The enum crosses the binder as its ordinal, and setMediaState maps it back through
            // MediaState.values(). Reordering the enum constants therefore changes what each
            // transmitted int means.
            return mMusicState.getMediaState().ordinal();
        }

        @Override
        public void setMediaState(int mediaState) {
            SBNService.this.setMediaState(mediaState);
            requestSave(CACHE_MUSIC);
        }

        @Override
        public int getQueueSize() {
            return mMusicState.getQueueSize();
        }

        @Override
        public int getQueueIndex() {
            return mMusicState.getQueueIndex();
        }

        @Override
        public void seekTo(long position) {
            SBNService.this.seekTo(position);
        }

        @Override
        public long getNotificationTime(int notificationId, boolean isBigPicture) {
            // These notification queries read NotificationInfo's static data, not this service's
            // MusicState.
            return NotificationInfo.getNotificationTime(notificationId, isBigPicture);
        }

        @Override
        public StatusBarNotification[] getNotifications() {
            return NotificationInfo.getNotifications();
        }

        @Override
        public int getNotificationColor(int notificationId, boolean isBigPicture) {
            return NotificationInfo.getNotificationColor(notificationId, isBigPicture);
        }

        @Override
        public String getPackageVersion(String packageName) {
            return NotificationInfo.getPackageVersion(packageName);
        }

        @Override
        public int getNotificationIconId(int index, boolean ongoing) {
            return NotificationInfo.getNotificationIconId(index, ongoing);
        }

        @Override
        public String getNotificationTag(int index, boolean ongoing) {
            return NotificationInfo.getNotificationTag(index, ongoing);
        }

        @Override
        public String getNotificationChannel(int index, boolean ongoing) {
            return NotificationInfo.getNotificationChannel(index, ongoing);
        }

        @Override
        public int getNotificationFlags(int index, boolean ongoing) {
            return NotificationInfo.getNotificationFlags(index, ongoing);
        }

        @Override
        public PendingIntent getNotificationIntent(int index, boolean ongoing) {
            return NotificationInfo.getNotificationIntent(index, ongoing);
        }

        @Override
        public String getAppLabel(String packageName) {
            return NotificationInfo.getAppLabel(packageName);
        }

        @Override
        public String getNotificationSubText(int notificationId, boolean isBigPicture) {
            return NotificationInfo.getNotificationSubText(notificationId, isBigPicture);
        }

        @Override
        public Icon getNotificationLargeIcon(int actionId, boolean isBigPicture) {
            return NotificationInfo.getNotificationLargeIcon(actionId, isBigPicture);
        }

        @Override
        public Icon getNotificationSmallIcon(int actionId, boolean isBigPicture) {
            return NotificationInfo.getNotificationSmallIcon(actionId, isBigPicture);
        }

        @Override
        public Bitmap getNotificationBitmap(int notificationId, boolean isBigPicture) {
            // This is the only NotificationInfo lookup that receives the service as a context.
            return NotificationInfo.getNotificationBitmap(SBNService.this, notificationId, isBigPicture);
        }

        @Override
        public String getNotificationText(int notificationId, boolean isBigPicture) {
            return NotificationInfo.getNotificationText(notificationId, isBigPicture);
        }

        @Override
        public String getNotificationTitle(int notificationId, boolean isBigPicture) {
            return NotificationInfo.getNotificationTitle(notificationId, isBigPicture);
        }

        @Override
        public String getNotificationPackage(int notificationId, boolean isBigPicture) {
            return NotificationInfo.getNotificationPackage(notificationId, isBigPicture);
        }

        @Override
        public PendingIntent getNotificationContentIntent(int actionId, boolean isBigPicture) {
            return NotificationInfo.getNotificationContentIntent(actionId, isBigPicture);
        }

        @Override
        public int getAppNotificationCount(String packageName) {
            return NotificationInfo.getAppNotificationCount(packageName);
        }

        @Override
        public int getNotificationCount(boolean isBigPicture) {
            return NotificationInfo.getNotificationCount(isBigPicture);
        }

        @Override
        public int getNotificationPriority(int actionId, boolean isBigPicture) {
            return NotificationInfo.getNotificationPriority(actionId, isBigPicture);
        }

        @Override
        public PendingIntent getNotificationDeleteIntent(int actionId, boolean isBigPicture) {
            return NotificationInfo.getNotificationDeleteIntent(actionId, isBigPicture);
        }

        @Override
        public void notifyNotificationsChanged() {
            // Notifies update listeners through the flags, and other receivers through the
            // broadcast action.
            sendUpdate(UpdateFlags.NOTIFICATIONS_FLAGS);
            sendBroadcast(new Intent(ACTION_NOTIFICATIONS_CHANGED));
        }
    };

    /**
     * Synchronized so that overlapping calls from onCreate, refresh and startNotificationService
     * run one at a time.
     */
    private synchronized void startNotificationService() {
        Intent intent = new Intent(this, NotificationService.class);
        // startService can throw, for example IllegalStateException when the app may not start
        // services from the background. The failure is only logged, and the rebind and update
        // below still run.
        try {
            startService(intent);
        } catch (Exception e) {
            KLog.warn(TAG, "Unable to start service: " + e.getMessage());
        }
        NotificationService.requestRebind(this);
        sendUpdate(UpdateFlags.MUSIC_FLAGS);
    }

    private void updatePlaybackState(int playbackState) {
        // Applies the same playback state twice, once with 0 and once with 1 as the second
        // argument, before a single update is sent.
        mMusicState.updateState(this, 0, playbackState);
        mMusicState.updateState(this, 1, playbackState);
        sendUpdate(UpdateFlags.MUSIC_FLAGS);
    }

    private void setAlbumArt(Bitmap art) {
        mMusicState.setCover(art);
        sendUpdate(UpdateFlags.MUSIC_FLAGS);
    }

    private void setTrackInfo(String album, String artist, String title, long duration, String artUri) {
        mMusicState.setTrackInfo(album, artist, title, duration, artUri);
        sendUpdate(UpdateFlags.MUSIC_FLAGS);
        // A track change sends two updates: the general music flags and, separately, the cover
        // flags.
        sendUpdate(UpdateFlags.MUSIC_COVER_FLAGS);
    }

    private void setSource(String id) {
        // The update is sent only when setSource returns true. When it returns false, nothing is
        // signalled.
        if (mMusicState.setSource(id)) {
            sendUpdate(UpdateFlags.MUSIC_FLAGS);
        }
    }

    private void setQueue(List<MediaSession.QueueItem> queue) {
        mMusicState.setQueue(queue);
        sendUpdate(UpdateFlags.MUSIC_FLAGS);
    }

    private void setMediaState(int mediaState) {
        // mediaState must lie between 0 and values().length - 1. Any other value throws
        // ArrayIndexOutOfBoundsException before the state is changed.
        mMusicState.setMediaState(MediaState.values()[mediaState]);
        sendUpdate(UpdateFlags.MUSIC_FLAGS);
    }

    private void seekTo(long position) {
        // Progress flags are sent only when setPosition returns true. The position is never marked
        // for saving.
        if (mMusicState.setPosition(position)) {
            sendUpdate(UpdateFlags.MUSIC_PROGRESS_FLAGS);
        }
    }

    @NonNull
    public String getMusicText() {
        return mMusicState.getMusicText();
    }

    @Override
    protected void restoreState(StateReader reader) {
        // The cached state is adopted only if it is strictly newer. For example, a cached
        // lastUpdate of 2000 against a current 1500 replaces it, while equal times keep the
        // current state. A null read leaves the state unchanged and sends no update.
        MusicState state = reader.read(CACHE_MUSIC, MusicState.class);
        if (state != null && (mMusicState == null || state.getLastUpdate() > mMusicState.getLastUpdate())) {
            mMusicState = state;
            sendUpdate(UpdateFlags.MUSIC_FLAGS);
        }
    }

    @Override
    protected void saveState(StateWriter writer, @NonNull Set<String> ids) {
        // An empty id set means save everything. Otherwise the music state is written only when
        // its key was requested.
        if (ids.isEmpty() || ids.contains(CACHE_MUSIC)) {
            writer.write(CACHE_MUSIC, mMusicState);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Starts the listener as soon as the service is created, before any client has called
        // through the binder.
        startNotificationService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same binder instance, so all clients share one MusicState.
        return mBinder;
    }

}
