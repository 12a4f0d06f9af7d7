/*
 * Loads a source's local file and parses it as one JSON tree, which may be an object, an array or
 * a primitive. FileRequest hands parse the file, and the builder constructs the request. Malformed
 * JSON makes parse throw, and that exception propagates out as the failure.
 */
package org.lansaza.lib.content.request;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * A JSON document.
 */
public class JsonRequest extends FileRequest<JsonElement, JsonRequest> {

    JsonRequest(@NonNull Context context, JsonRequestBuilder builder) {
        super(context, builder);
    }

    @Override
    protected @NonNull JsonElement parse(@NonNull File file) throws Exception {
        // The whole file is decoded as UTF-8 text in memory before Gson parses it.
        return JsonParser.parseString(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
    }

    @Override
    protected @NonNull Class<JsonElement> getOutputClass() {
        return JsonElement.class;
    }

    public static class JsonRequestBuilder extends RequestBuilder<JsonRequestBuilder, JsonElement, JsonRequest> {
        protected JsonRequestBuilder(@NonNull RequestManager pool, @NonNull String key) {
            super(pool, key);
        }

        @Override
        protected JsonRequest createRequest(@NonNull Context context) {
            return new JsonRequest(context, this);
        }
    }
}
