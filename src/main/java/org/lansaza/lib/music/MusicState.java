/*
 * Holds the current player's track, playback state, position and queue, filled in by setters and
 * read through getters. The position is stored as a base value plus the wall-clock time it was
 * taken. getPosition extrapolates from that while playing, and setMediaState folds the elapsed
 * time back into the base before switching state. Every setter that changes something stamps
 * lastUpdate through touch. Gson writes the annotated fields and skips cover, queue and
 * queueIndex, because they are transient.
 */
package org.lansaza.lib.music;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * What the current player plays: track, queue, state and position. Saved as JSON, the cover
 * and the queue aside.
 */
public class MusicState {

    /**
     * Text fields start empty, and setTrackInfo maps null to empty. This lets getMusicText call
     * isEmpty directly.
     */
    @SerializedName("album")
    private String album = "";
    @SerializedName("artist")
    private String artist = "";
    @SerializedName("title")
    private String title = "";
    @SerializedName("duration")
    private long duration = 0;
    @SerializedName("art_uri")
    private String artUri = "";
    @SerializedName("source")
    private String source = "";
    @SerializedName("state")
    private MediaState mediaState = MediaState.NONE;
    @SerializedName("position")
    private long position = 0;
    /**
     * Wall-clock milliseconds when position was last based. Zero means it was never set, and then
     * getPosition returns position unchanged.
     */
    @SerializedName("position_time")
    private long positionTime = 0;
    @SerializedName("last_update")
    private long lastUpdate = 0;

    private transient Bitmap cover;
    private transient List<MediaSession.QueueItem> queue = new ArrayList<>();
    /**
     * Stays -1 when the current title matches no queue item.
     */
    private transient int queueIndex = -1;

    private void touch() {
        lastUpdate = System.currentTimeMillis();
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public Bitmap getCover() {
        return cover;
    }

    public String getArtUri() {
        return artUri;
    }

    public String getSource() {
        return source;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * @return the position now, moved on by the time played since it was set
     */
    public long getPosition() {
        // Only a playing state with a known base time is extrapolated. For example, position 10000
        // based at T and read at T+2500 gives 12500.
        if (mediaState == MediaState.PLAYING && positionTime > 0) {
            long now = position + System.currentTimeMillis() - positionTime;
            // A duration of zero or less counts as unknown, so no cap applies. Otherwise the
            // result never passes the duration.
            return duration > 0 ? Math.min(duration, now) : now;
        }
        return position;
    }

    public MediaState getMediaState() {
        return mediaState;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public int getQueueSize() {
        return queue.size();
    }

    public int getQueueIndex() {
        return queueIndex;
    }

    public String getQueueTitle(int index) {
        // An out-of-range index gives an empty string. String.valueOf turns a null title into
        // "null".
        return index >= 0 && index < queue.size() ? String.valueOf(queue.get(index).getDescription().getTitle()) : "";
    }

    public String getQueueSubtitle(int index) {
        return index >= 0 && index < queue.size() ? String.valueOf(queue.get(index).getDescription().getSubtitle()) : "";
    }

    /**
     * @return the label of the player app, or its package when it has none
     */
    public String getPlayerLabel(Context context) {
        // Any failed lookup, such as a package that is not installed, falls back to the raw
        // package name.
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(source, 0)).toString();
        } catch (Exception e) {
            return source;
        }
    }

    /**
     * @return "artist - title", or whichever of the two is known
     */
    @NonNull
    public String getMusicText() {
        // For example, artist "A" with an empty title gives "A", and both empty give an empty
        // string.
        if (artist.isEmpty()) {
            return title;
        }
        return title.isEmpty() ? artist : artist + " - " + title;
    }

    /**
     * Takes a PlaybackState value of the player in the given slot.
     */
    public void updateState(Context context, int slot, int playbackState) {
        // Buffering counts as playing, so the position keeps advancing. Every state not listed,
        // such as error or connecting, maps to STOPPED.
        switch (playbackState) {
            case PlaybackState.STATE_PLAYING:
            case PlaybackState.STATE_BUFFERING:
                setMediaState(MediaState.PLAYING);
                break;
            case PlaybackState.STATE_PAUSED:
                setMediaState(MediaState.PAUSED);
                break;
            case PlaybackState.STATE_NONE:
                setMediaState(MediaState.NONE);
                break;
            default:
                setMediaState(MediaState.STOPPED);
        }
    }

    public void setCover(Bitmap cover) {
        this.cover = cover;
        touch();
    }

    public void setTrackInfo(String album, String artist, String title, long duration, String artUri) {
        this.album = album != null ? album : "";
        this.artist = artist != null ? artist : "";
        this.title = title != null ? title : "";
        this.duration = duration;
        this.artUri = artUri != null ? artUri : "";
        // A new track restarts at zero with its base time set to now, so a playing track counts
        // forward from this moment.
        this.position = 0;
        this.positionTime = System.currentTimeMillis();
        touch();
    }

    /**
     * @return true when the player changed
     */
    public boolean setSource(String id) {
        // A null or unchanged id leaves lastUpdate untouched.
        if (id == null || id.equals(source)) {
            return false;
        }
        source = id;
        touch();
        return true;
    }

    public void setQueue(List<MediaSession.QueueItem> queue) {
        // A null queue is replaced by an empty list, so the queue getters never meet a null list
        // from here.
        this.queue = queue != null ? queue : new ArrayList<>();
        queueIndex = -1;
        // The loop does not break, so with duplicate titles the last match wins. The match uses
        // the title already stored, so setTrackInfo must run first for the index to point at the
        // new track.
        for (int i = 0; i < this.queue.size(); i++) {
            if (title.equals(String.valueOf(this.queue.get(i).getDescription().getTitle()))) {
                queueIndex = i;
            }
        }
        touch();
    }

    public void setMediaState(MediaState mediaState) {
        // The position runs on from the time it was last known
        position = getPosition();
        // Rebasing before the state change makes pausing freeze the extrapolated value. For
        // example, playing from 5000 for 3000 ms and then pausing stores 8000.
        positionTime = System.currentTimeMillis();
        this.mediaState = mediaState;
        touch();
    }

    /**
     * @return true when the position moved
     */
    public boolean setPosition(long position) {
        // The base time is refreshed even when the value is equal, so extrapolation restarts from
        // now. Only a changed value touches lastUpdate.
        positionTime = System.currentTimeMillis();
        if (this.position == position) {
            return false;
        }
        this.position = position;
        touch();
        return true;
    }
}
