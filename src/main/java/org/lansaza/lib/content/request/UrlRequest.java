/*
 * Returns the local file itself as the request result, with no parsing. parse hands back unchanged
 * the file that FileRequest gives it, so callers receive a path to a downloaded or resolved copy
 * and read it themselves. The builder constructs the request.
 */
package org.lansaza.lib.content.request;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * The local copy of the file at a uri: a downloaded web file, or a resolved KFile.
 */
public class UrlRequest extends FileRequest<File, UrlRequest> {

    UrlRequest(@NonNull Context context, UrlRequestBuilder builder) {
        super(context, builder);
    }

    @Override
    protected @NonNull File parse(@NonNull File file) throws Exception {
        // Returning the same File makes the cached result a path, not the file's content.
        return file;
    }

    @Override
    protected @NonNull Class<File> getOutputClass() {
        return File.class;
    }

    public static class UrlRequestBuilder extends RequestBuilder<UrlRequestBuilder, File, UrlRequest> {
        protected UrlRequestBuilder(@NonNull RequestManager pool, @NonNull String key) {
            super(pool, key);
        }

        @Override
        protected UrlRequest createRequest(@NonNull Context context) {
            return new UrlRequest(context, this);
        }
    }
}
