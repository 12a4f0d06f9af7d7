/*
 * Loader for kfile strings, built on StringStreamLoader. It keeps the parent's fetcher, cache key
 * and factory context, and changes only which strings it accepts and how the stream is opened.
 */
package org.lansaza.lib.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

import org.lansaza.lib.KFile;

/**
 * Loads "kfile://" strings, a file of a preset archive or vault such as a preset's preview, as a
 * stream.
 */
public class StringInputStreamLoader extends StringStreamLoader {

    /**
     * Package-private; in the shown code only its Factory creates it.
     */
    StringInputStreamLoader(@NonNull Context context) {
        super(context);
    }

    @Override
    protected @NonNull InputStream open(@NonNull String model) throws Exception {
        // Errors from building the KFile or opening it reach the fetcher, which reports them to
        // Glide as a failed load.
        return new KFile.Builder(model).build().openStream(context).getInputStream();
    }

    @Override
    public boolean handles(@NonNull String model) {
        return KFile.isKfileUriString(model);
    }

    public static class Factory extends StringStreamLoader.Factory {
        public Factory(@NonNull Context context) {
            super(context);
        }

        @NonNull
        @Override
        public ModelLoader<String, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            // The context is the application context that the parent Factory stored.
            return new StringInputStreamLoader(context);
        }
    }
}
