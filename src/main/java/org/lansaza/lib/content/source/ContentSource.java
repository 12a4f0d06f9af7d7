/*
 * Describes where request content comes from and how fresh it is, keyed by its uri string. create
 * asks a fixed list of factories in order, and the first whose canHandle accepts the uri builds
 * the source. The base defaults describe pushed content: available, not cached, never outdated and
 * updated now. requireFile goes through download with default options. Equality uses the exact
 * class plus the uri, so two sources for the same uri match as map keys.
 */
package org.lansaza.lib.content.source;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;

import org.lansaza.lib.KContext;

/**
 * Where a request's content comes from, named by its uri. The defaults fit content that another
 * part of the app pushes, such as a broker's bitmaps: always available, never cached, and newer at
 * every read. Sources backed by a file override them.
 */
public abstract class ContentSource<OutputType> {

    /**
     * Order matters: the parceled bitmap and icon factories are asked first, and the file factory
     * comes last because its canHandle accepts every uri.
     */
    private static final ContentSourceFactory[] FACTORIES = {
            new ParceledBitmapSource.ParceledBitmapSourceFactory(),
            new ParceledIconSource.ParceledIconSourceFactory(),
            new FileContentSource.FileContentSourceFactory()
    };

    private final String uri;

    protected ContentSource(@NonNull String uri) {
        this.uri = uri;
    }

    /**
     * The first factory that handles the uri builds the source. An empty uri gives null.
     */
    public static @Nullable ContentSource<?> create(@Nullable String uri, @Nullable KContext kContext) {
        // A null or empty uri gives no source at all, rather than a file source for an empty path.
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        for (ContentSourceFactory factory : FACTORIES) {
            if (factory.canHandle(uri)) {
                return factory.create(uri, kContext);
            }
        }
        // Reached only when no factory accepts the uri, which cannot happen while the file
        // factory, which accepts every uri, is in the list.
        return null;
    }

    public final @NonNull String getName() {
        return uri;
    }

    public abstract @NonNull Class<OutputType> getContentClass();

    public boolean isInvalid() {
        return false;
    }

    public boolean isAvailable(@NonNull Context context) {
        return true;
    }

    public boolean canRetry(@NonNull Context context) {
        return true;
    }

    /**
     * Milliseconds; a pushed source may have changed at any time, so it reports now.
     */
    public long getLastUpdate(@NonNull Context context) {
        return System.currentTimeMillis();
    }

    public boolean isCached() {
        return false;
    }

    public boolean isPushed() {
        return true;
    }

    public boolean isOutdated(@NonNull Context context) {
        return false;
    }

    public boolean isSynchronous(@NonNull Context context) {
        return true;
    }

    public long getNotificationId(@NonNull Context context) {
        return 0;
    }

    public boolean isAnimated() {
        return false;
    }

    /**
     * Brings the content to a local file and returns it, or null when the source has no file.
     */
    public @Nullable File download(@NonNull Context context, @NonNull SourceOptions options) throws IOException {
        // Pushed sources have no file, and requireFile turns this null into an IOException.
        return null;
    }

    /**
     * The local file of the content, fetched if needed but not refreshed.
     */
    public final @NonNull File requireFile(@NonNull Context context) throws IOException {
        // Default options carry no network info and no forced refresh. An existing local copy is
        // therefore returned as it is, and a web file not yet downloaded fails for lack of
        // network.
        File file = download(context, new SourceOptions.Builder().build());
        if (file == null) {
            throw new IOException("No file for " + this);
        }
        return file;
    }

    public abstract @Nullable OutputType loadContent(@NonNull Context context, @NonNull SourceOptions options) throws IOException;

    @Override
    public boolean equals(Object obj) {
        // The exact class must match, so a file source and a parceled source with the same uri are
        // not equal; hashCode uses only the uri, which stays consistent with this.
        return obj != null && obj.getClass() == getClass() && ((ContentSource<?>) obj).uri.equals(uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return uri;
    }

    /**
     * create is called only after canHandle has accepted the uri.
     */
    public abstract static class ContentSourceFactory {
        public abstract @NonNull ContentSource<?> create(@NonNull String uri, @Nullable KContext kContext);

        public abstract boolean canHandle(@NonNull String uri);
    }
}
