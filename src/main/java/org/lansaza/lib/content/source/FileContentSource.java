/*
 * Brings the content named by a uri to a local File and reports how fresh it is. Web uris are
 * downloaded into a per-uri file under the cache directory, and KFile uris resolve through
 * KFileManager. Plain paths and file uris are used in place, while other schemes, such as content
 * uris, are copied into the same cache location. download is the single entry point, used by
 * loadContent and, with default options, by requireFile. getLastUpdate reads the modification time
 * of whichever file download would return.
 */
package org.lansaza.lib.content.source;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.lansaza.lib.KContext;
import org.lansaza.lib.KFile;
import org.lansaza.lib.KFileManager;

/**
 * Content held in a file: a KFile (resolved through the KFile disk cache), a local file or
 * content uri, or a web address downloaded into the app's cache. Only web content is fetched
 * again as it expires; local content counts as updated when its file changes.
 */
public class FileContentSource extends ContentSource<File> {

    /**
     * Set as both the connect and the read timeout, so a connection or a read that stalls for 30
     * seconds fails the download.
     */
    private static final int TIMEOUT_MILLIS = 30 * 1000;
    /**
     * This is the parsed form of the name string kept by the base class. Scheme checks use this
     * parsed form, while the cache file name and the download URL use the string.
     */
    private final Uri uri;

    private FileContentSource(@NonNull String uri) {
        super(uri);
        this.uri = Uri.parse(uri);
    }

    private boolean isRemote() {
        // The scheme comparison ignores case, so an upper-case HTTP or HTTPS scheme also counts as
        // remote.
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    private File getCacheFile(@NonNull Context context) {
        // A name-based UUID of the uri's bytes gives each uri a fixed, file-safe name, so the same
        // uri maps to the same cache file in every run.
        String name = UUID.nameUUIDFromBytes(getName().getBytes(StandardCharsets.UTF_8)).toString();
        return new File(new File(context.getCacheDir(), "content"), name);
    }

    @Override
    public @NonNull Class<File> getContentClass() {
        return File.class;
    }

    @Override
    public boolean isAvailable(@NonNull Context context) {
        // Local content always reports as available; a web source is available only once its
        // downloaded copy exists.
        return !isRemote() || getCacheFile(context).exists();
    }

    @Override
    public boolean canRetry(@NonNull Context context) {
        // Only web sources report that a failed load may be retried.
        return isRemote();
    }

    /**
     * The modification time of the local copy, 0 while there is none.
     */
    @Override
    public long getLastUpdate(@NonNull Context context) {
        try {
            // File.lastModified returns 0 for a missing file, so a web source not yet downloaded
            // reports 0. For a content uri, this resolve may copy the content into the cache if
            // the copy is missing.
            return isRemote() ? getCacheFile(context).lastModified() : resolveLocal(context, false).lastModified();
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public boolean isCached() {
        return true;
    }

    @Override
    public boolean isPushed() {
        return false;
    }

    /**
     * A web file is downloaded when it is missing or a refresh is forced, and only with a
     * connected network.
     */
    @Override
    public @Nullable File download(@NonNull Context context, @NonNull SourceOptions options) throws IOException {
        if (!isRemote()) {
            return resolveLocal(context, options.isForceRefresh());
        }
        File cacheFile = getCacheFile(context);
        // An existing copy is reused without touching the network unless a refresh is forced.
        if (cacheFile.exists() && !options.isForceRefresh()) {
            return cacheFile;
        }
        // The network is checked only when a download is really needed, so cached copies still
        // load offline.
        if (!options.isNetworkAvailable()) {
            throw new IOException("No network to download " + this);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(getName()).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            // Integer division keeps the hundreds digit: 200 and 204 give 2 and pass, while 304
            // gives 3 and 404 gives 4 and throw.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + this);
            }
            // The body is written to a .part file and then renamed, so the cache file only appears
            // once it is complete. isAvailable and the reuse check therefore never see half a
            // download.
            File partFile = new File(cacheFile.getPath() + ".part");
            FileUtils.copyInputStreamToFile(connection.getInputStream(), partFile);
            if (!partFile.renameTo(cacheFile)) {
                throw new IOException("Unable to write " + cacheFile);
            }
        } finally {
            // Runs on success and on failure, so the connection is released even when the status
            // check or the copy throws.
            connection.disconnect();
        }
        return cacheFile;
    }

    private @NonNull File resolveLocal(@NonNull Context context, boolean refresh) throws IOException {
        // KFile uris are resolved by KFileManager, and the refresh flag has no effect on them.
        if (KFile.isKfileUriString(getName())) {
            File file = new KFileManager.Builder(context).withPath(getName()).build()
                    .getLocalFile(new KFile.Builder(getName()).build());
            if (file == null) {
                throw new FileNotFoundException("File not found: " + this);
            }
            return file;
        }
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            // A uri without a scheme, or with the file scheme, is used in place: no copy is made
            // and refresh has no effect.
            return new File(uri.getPath());
        }
        // Content and resource uris are copied once, or again on refresh
        File cacheFile = getCacheFile(context);
        if (refresh || !cacheFile.exists()) {
            // A null stream from the resolver is turned into FileNotFoundException.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    throw new FileNotFoundException("Unable to open " + this);
                }
                FileUtils.copyInputStreamToFile(in, cacheFile);
            } catch (IOException e) {
                // A partial copy is deleted before the exception is rethrown, so the exists check
                // never later accepts a truncated file.
                FileUtils.deleteQuietly(cacheFile);
                throw e;
            }
        }
        return cacheFile;
    }

    @Override
    public @Nullable File loadContent(@NonNull Context context, @NonNull SourceOptions options) throws IOException {
        // The content of this source is the local file itself.
        return download(context, options);
    }

    public static class FileContentSourceFactory extends ContentSourceFactory {
        @Override
        public @NonNull ContentSource<?> create(@NonNull String uri, @Nullable KContext kContext) {
            return new FileContentSource(uri);
        }

        @Override
        public boolean canHandle(@NonNull String uri) {
            // Accepts every uri, which is why this factory must be the last one tried.
            return true;
        }
    }
}
