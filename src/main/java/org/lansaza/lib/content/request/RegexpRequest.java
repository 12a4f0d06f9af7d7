/*
 * Reuses TextRequest's UTF-8 reading unchanged, under its own request and builder types, so
 * regular-expression callers get the raw text as a String. Its builder passes itself to
 * TextRequest's constructor, which accepts a builder for any TextRequest subtype.
 */
package org.lansaza.lib.content.request;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * The text that a regular expression is matched against, read as UTF-8.
 */
public class RegexpRequest extends TextRequest {

    RegexpRequest(@NonNull Context context, RegexpRequestBuilder builder) {
        super(context, builder);
    }

    public static class RegexpRequestBuilder extends RequestBuilder<RegexpRequestBuilder, String, RegexpRequest> {
        protected RegexpRequestBuilder(@NonNull RequestManager pool, @NonNull String key) {
            super(pool, key);
        }

        @Override
        protected RegexpRequest createRequest(@NonNull Context context) {
            return new RegexpRequest(context, this);
        }
    }
}
