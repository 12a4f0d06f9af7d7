/*
 * Parses a source's local file as HTML into a jsoup Document that callers query with CSS
 * selectors. FileRequest hands parse the file, and the builder constructs the request.
 */
package org.lansaza.lib.content.request;

import android.content.Context;

import androidx.annotation.NonNull;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.File;

/**
 * An HTML page, parsed for CSS selector queries.
 */
public class JsoupRequest extends FileRequest<Document, JsoupRequest> {

    JsoupRequest(@NonNull Context context, JsoupRequestBuilder builder) {
        super(context, builder);
    }

    @Override
    protected @NonNull Document parse(@NonNull File file) throws Exception {
        // The charset is fixed to UTF-8, so any encoding declared inside the page is not used to
        // decode it.
        return Jsoup.parse(file, "UTF-8");
    }

    @Override
    protected @NonNull Class<Document> getOutputClass() {
        return Document.class;
    }

    public static class JsoupRequestBuilder extends RequestBuilder<JsoupRequestBuilder, Document, JsoupRequest> {
        protected JsoupRequestBuilder(@NonNull RequestManager pool, @NonNull String key) {
            super(pool, key);
        }

        @Override
        protected JsoupRequest createRequest(@NonNull Context context) {
            return new JsoupRequest(context, this);
        }
    }
}
