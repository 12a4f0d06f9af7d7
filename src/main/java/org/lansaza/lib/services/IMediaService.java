/*
 * Declares the calls between the notification listener, which pushes in playback state, track
 * details, album art, source and queue, and the readers that query music and notification data.
 * Notification getters pair an index with the same ongoing flag that getNotificationCount takes,
 * and getAppNotificationCount counts by package name. Stub attaches itself under a fixed
 * descriptor, so asInterface returns that very object and never a proxy.
 */
package org.lansaza.lib.services;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.session.MediaSession;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.service.notification.StatusBarNotification;

import java.util.List;

/**
 * The binder interface of SBNService: the notification listener sets the music state through it
 * and the brokers read music and notification data. Services and brokers share one process, so
 * the binder is handed over locally.
 */
public interface IMediaService extends IInterface {

    void startNotificationService() throws RemoteException;

    void refresh() throws RemoteException;

    /**
     * Playback state and media state are separate int values, each with its own setter.
     */
    void updatePlaybackState(int playbackState) throws RemoteException;

    /**
     * Art arrives as a Bitmap; getCover returns a Bitmap, while getMusicCoverPath returns a path
     * string.
     */
    void setAlbumArt(Bitmap art) throws RemoteException;

    /**
     * Track duration is a long, the same type that getDuration and getPosition return and that
     * seekTo takes.
     */
    void setTrackInfo(String album, String artist, String title, long duration, String artUri) throws RemoteException;

    void setSource(String id) throws RemoteException;

    /**
     * Items are MediaSession.QueueItem, the platform's queue entry, which carries a description
     * and an item id.
     */
    void setQueue(List<MediaSession.QueueItem> queue) throws RemoteException;

    String getPlayerLabel() throws RemoteException;

    String getMusicText() throws RemoteException;

    String getTitle() throws RemoteException;

    String getArtist() throws RemoteException;

    String getAlbum() throws RemoteException;

    Bitmap getCover() throws RemoteException;

    String getMusicCoverPath() throws RemoteException;

    String getMusicPackage() throws RemoteException;

    String getQueueTitle(int index) throws RemoteException;

    String getQueueSubtitle(int index) throws RemoteException;

    long getPosition() throws RemoteException;

    long getDuration() throws RemoteException;

    int getMediaState() throws RemoteException;

    void setMediaState(int mediaState) throws RemoteException;

    int getQueueSize() throws RemoteException;

    int getQueueIndex() throws RemoteException;

    int getTrackNumber() throws RemoteException;

    void seekTo(long position) throws RemoteException;

    void sendMediaKey(int keyCode) throws RemoteException;

    long getNotificationTime(int index, boolean ongoing) throws RemoteException;

    /**
     * Returns the platform's StatusBarNotification records as one array, with no ongoing flag.
     */
    StatusBarNotification[] getNotifications() throws RemoteException;

    int getNotificationColor(int index, boolean ongoing) throws RemoteException;

    String getAppLabel(String packageName) throws RemoteException;

    String getPackageVersion(String packageName) throws RemoteException;

    String getNotificationSubText(int index, boolean ongoing) throws RemoteException;

    /**
     * Icons come back as platform Icon objects, while getNotificationIconId gives an int and
     * getNotificationBitmap gives a Bitmap.
     */
    Icon getNotificationLargeIcon(int index, boolean ongoing) throws RemoteException;

    Icon getNotificationSmallIcon(int index, boolean ongoing) throws RemoteException;

    int getNotificationIconId(int index, boolean ongoing) throws RemoteException;

    Bitmap getNotificationBitmap(int index, boolean ongoing) throws RemoteException;

    String getNotificationText(int index, boolean ongoing) throws RemoteException;

    String getNotificationTitle(int index, boolean ongoing) throws RemoteException;

    String getNotificationPackage(int index, boolean ongoing) throws RemoteException;

    String getNotificationTag(int index, boolean ongoing) throws RemoteException;

    String getNotificationChannel(int index, boolean ongoing) throws RemoteException;

    int getNotificationFlags(int index, boolean ongoing) throws RemoteException;

    /**
     * Each notification exposes three PendingIntents through these getters: content, plain and
     * delete.
     */
    PendingIntent getNotificationContentIntent(int index, boolean ongoing) throws RemoteException;

    PendingIntent getNotificationIntent(int index, boolean ongoing) throws RemoteException;

    PendingIntent getNotificationDeleteIntent(int index, boolean ongoing) throws RemoteException;

    int getAppNotificationCount(String packageName) throws RemoteException;

    int getNotificationCount(boolean ongoing) throws RemoteException;

    int getNotificationPriority(int index, boolean ongoing) throws RemoteException;

    /**
     * It takes no arguments and returns nothing, so it only signals a change.
     */
    void notifyNotificationsChanged() throws RemoteException;

    abstract class Stub extends Binder implements IMediaService {
        private static final String DESCRIPTOR = "org.lansaza.lib.services.IMediaService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMediaService asInterface(IBinder binder) {
            // queryLocalInterface returns the attached object only for a binder in this process
            // with this descriptor; a binder from another process, or a null one, gives null.
            return binder == null ? null : (IMediaService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
