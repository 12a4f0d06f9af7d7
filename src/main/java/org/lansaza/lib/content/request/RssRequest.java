/*
 * Parses a feed file into a jsoup Document with the XML parser, so item, entry and prefixed tags
 * keep their names and nesting instead of being reshaped as HTML. FileRequest provides the file,
 * and the builder constructs the request.
 */
package org.lansaza.lib.content.request;

import android.content.Context;

import androidx.annotation.NonNull;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * An RSS or Atom feed, parsed as XML for selector queries on its items.
 */
public class RssRequest extends FileRequest<Document, RssRequest> {

    RssRequest(@NonNull Context context, RssRequestBuilder builder) {
        super(context, builder);
    }

    @Override
    protected @NonNull Document parse(@NonNull File file) throws Exception {
        // The file is decoded as UTF-8 up front. Parser.xmlParser keeps the feed's own tag
        // structure and does not add the html and body elements that the HTML parser would.
        return Jsoup.parse(FileUtils.readFileToString(file, StandardCharsets.UTF_8), "", Parser.xmlParser());
    }

    @Override
    protected @NonNull Class<Document> getOutputClass() {
        return Document.class;
    }

    public static class RssRequestBuilder extends RequestBuilder<RssRequestBuilder, Document, RssRequest> {
        protected RssRequestBuilder(@NonNull RequestManager pool, @NonNull String key) {
            super(pool, key);
        }

        @Override
        protected RssRequest createRequest(@NonNull Context context) {
            return new RssRequest(context, this);
        }
    }
}
