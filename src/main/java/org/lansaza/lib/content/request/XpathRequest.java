/*
 * Parses a source's local file into a W3C DOM Document for XPath queries, using the platform's
 * default DocumentBuilderFactory. FileRequest provides the file, and the builder constructs the
 * request.
 */
package org.lansaza.lib.content.request;

import android.content.Context;

import androidx.annotation.NonNull;

import org.w3c.dom.Document;

import javax.xml.parsers.DocumentBuilderFactory;

import java.io.File;

/**
 * An XML document, for XPath queries.
 */
public class XpathRequest extends FileRequest<Document, XpathRequest> {

    XpathRequest(@NonNull Context context, XpathRequestBuilder builder) {
        super(context, builder);
    }

    @Override
    protected @NonNull Document parse(@NonNull File file) throws Exception {
        // Each parse creates a fresh factory with its default settings, so namespaces are not
        // processed; malformed XML throws out of parse.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    @Override
    protected @NonNull Class<Document> getOutputClass() {
        return Document.class;
    }

    public static class XpathRequestBuilder extends RequestBuilder<XpathRequestBuilder, Document, XpathRequest> {
        protected XpathRequestBuilder(@NonNull RequestManager pool, @NonNull String key) {
            super(pool, key);
        }

        @Override
        protected XpathRequest createRequest(@NonNull Context context) {
            return new XpathRequest(context, this);
        }
    }
}
