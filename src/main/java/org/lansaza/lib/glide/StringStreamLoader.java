package org.lansaza.lib.glide;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.IOException;
import java.io.InputStream;

import org.lansaza.lib.loader.data.ResStreamUri;

/**
 * Loads "res://package/id" strings, a raw resource of another package such as a preset pack's
 * image, as a stream.
 */
public class StringStreamLoader implements ModelLoader<String, InputStream> {

    /**
     * The application context when created by Factory.
     */
    protected final Context context;

    StringStreamLoader(@NonNull Context context) {
        this.context = context;
    }

    @Nullable
    @Override
    public LoadData<InputStream> buildLoadData(@NonNull String model, int width, int height, @NonNull Options options) {
        // The model string alone is the cache key, so width, height and options change neither the
        // key nor the data. The lambda delays opening until Glide fetches.
        return new LoadData<>(new ObjectKey(model), new StreamFetcher(() -> open(model)));
    }

    protected @NonNull InputStream open(@NonNull String model) throws Exception {
        return ResStreamUri.Companion.parse(model).openStream(context);
    }

    @Override
    public boolean handles(@NonNull String model) {
        return ResStreamUri.Companion.isResUri(model);
    }

    /**
     * Opens the stream when Glide asks for the data and closes it on cleanup.
     */
    static class StreamFetcher implements DataFetcher<InputStream> {

        /**
         * Allows any exception, so that parse and open errors alike end up in onLoadFailed.
         */
        interface Opener {
            InputStream open() throws Exception;
        }

        private final Opener opener;
        /**
         * Kept so cleanup can close the stream Glide was given; null until an open succeeds.
         */
        private InputStream stream;

        StreamFetcher(@NonNull Opener opener) {
            this.opener = opener;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            try {
                // The stream is stored before delivery so that cleanup can close it even if the
                // callback fails.
                stream = opener.open();
                callback.onDataReady(stream);
            } catch (Exception e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
            // Close errors are dropped; the data has already been delivered or the load has
            // already failed.
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignored) {
            }
        }

        /**
         * Empty: an open that has started cannot be stopped, and cleanup still closes whatever it
         * produced.
         */
        @Override
        public void cancel() {
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            // LOCAL tells Glide the data comes from the device rather than the network.
            return DataSource.LOCAL;
        }
    }

    public static class Factory implements ModelLoaderFactory<String, InputStream> {
        protected final Context context;

        public Factory(@NonNull Context context) {
            // Keeping only the application context stops loaders from holding an activity.
            this.context = context.getApplicationContext();
        }

        @NonNull
        @Override
        public ModelLoader<String, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new StringStreamLoader(context);
        }

        /**
         * Nothing to release, since the factory holds only the context.
         */
        @Override
        public void teardown() {
        }
    }
}
