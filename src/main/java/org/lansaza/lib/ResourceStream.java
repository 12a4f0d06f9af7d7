/*
 * Bundles an opened input stream with the module resource it came from, plus an optional name, URI
 * and length. Instances are made only through the nested Builder. The Builder requires the source
 * and stream up front and lets the rest be set in any order before build copies the values into
 * final fields.
 */
package org.lansaza.lib;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.InputStream;

public class ResourceStream {
    private final ModuleResource source;
    private final long length;
    private final InputStream stream;
    private final Uri uri;
    private final String name;

    private ResourceStream(Builder builder) {
        source = builder.source;
        length = builder.length;
        stream = builder.stream;
        uri = builder.uri;
        name = builder.name;
    }

    public ModuleResource getSource() {
        return source;
    }

    public InputStream getStream() {
        return stream;
    }

    @NonNull
    public String getName() {
        // A name that was never set reads as an empty string, so callers never get null.
        return name == null ? "" : name;
    }

    @NonNull
    public String getUriString() {
        // A missing URI likewise reads as an empty string.
        return uri != null ? uri.toString() : "";
    }

    public long getLength() {
        return length;
    }

    public static final class Builder {
        private final ModuleResource source;
        private final InputStream stream;
        /**
         * Stays 0 unless setLength is called, so 0 can also mean the length was not supplied.
         */
        private long length = 0;
        private Uri uri;
        private String name;

        public Builder(@NonNull ModuleResource source, @NonNull InputStream stream) {
            this.source = source;
            this.stream = stream;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setLength(long length) {
            this.length = length;
            return this;
        }

        public ResourceStream build() {
            return new ResourceStream(this);
        }
    }
}
