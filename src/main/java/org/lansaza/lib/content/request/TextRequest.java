/*
 * Reads a source's local file whole into a String as UTF-8. It also serves as the base for other
 * plain-text request types, which is why its constructor accepts a builder for any TextRequest
 * subtype rather than only TextRequestBuilder.
 */
package org.lansaza.lib.content.request;

import android.content.Context;

import androidx.annotation.NonNull;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * The text of a source, read as UTF-8.
 */
public class TextRequest extends FileRequest<String, TextRequest> {

    /**
     * Generics are erased, so this cast is unchecked at runtime; it lets subclass builders such as
     * RegexpRequestBuilder go through FileRequest's constructor.
     */
    @SuppressWarnings("unchecked")
    TextRequest(@NonNull Context context, RequestBuilder<?, String, ? extends TextRequest> builder) {
        super(context, (RequestBuilder<?, String, TextRequest>) builder);
    }

    @Override
    protected @NonNull String parse(@NonNull File file) throws Exception {
        // Bytes that are not valid UTF-8 are decoded as replacement characters rather than making
        // the read fail.
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    @Override
    protected @NonNull Class<String> getOutputClass() {
        return String.class;
    }

    public static class TextRequestBuilder extends RequestBuilder<TextRequestBuilder, String, TextRequest> {
        protected TextRequestBuilder(@NonNull RequestManager pool, @NonNull String key) {
            super(pool, key);
        }

        @Override
        protected TextRequest createRequest(@NonNull Context context) {
            return new TextRequest(context, this);
        }
    }
}
