package org.lansaza.lib;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ContentUri implements Comparable<ContentUri> {

    public static final String TYPE_BITMAP = "bitmap";
    public static final String TYPE_ICON = "icon";
    public static final String TYPE_NOTIFICATION = "notification";
    public static final String TYPE_MUSIC = "music";
    public static final String TYPE_COMPLICATION = "complication";

    protected static final String SCHEME = "kuri";
    private static final String TAG = KLog.tagFor(ContentUri.class);

    private final String provider;
    private final String type;
    private final String path;

    private ContentUri(Builder builder) {
        this.provider = Builder.readProvider(builder);
        this.type = Builder.readType(builder);
        this.path = Builder.readPath(builder);
    }

    public static boolean isKuriUri(@Nullable Uri uri) {
        return uri != null && isKuriString(uri.toString());
    }

    public static boolean isKuriString(@Nullable String uri) {
        return !StringUtils.isEmpty(uri) && StringUtils.startsWith(uri, SCHEME + "://") && uri.length() > SCHEME.length() + 5;
    }

    @Override
    public int compareTo(@NonNull ContentUri contentUri) {
        return contentUri.toUriString().compareTo(this.toUriString());
    }

    @NonNull
    public String getProvider() {
        // Reads the authority back from the parsed string rather than returning the provider
        // field.
        return this.toUri().getAuthority();
    }

    @NonNull
    public String getPathSegment(int position) {
        List<String> segments = this.toUri().getPathSegments();
        if (segments.size() > position + 1) {
            return segments.get(position + 1);
        } else {
            return "";
        }
    }

    @NonNull
    public String getType() {
        return this.type;
    }

    @NonNull
    public String toUriString() {
        return SCHEME + "://" + this.provider + "/" + this.type + "/" + (StringUtils.isEmpty(this.path) ? "" : this.path);
    }

    @Override
    public boolean equals(Object o) {
        // Both equality and hashCode use the full string, so they stay consistent with each other.
        return o instanceof ContentUri && ((ContentUri) o).toUriString().equals(this.toUriString());
    }

    @Override
    public int hashCode() {
        return this.toUriString().hashCode();
    }

    @NonNull
    public Uri toUri() {
        return Uri.parse(this.toUriString());
    }

    @Override
    public String toString() {
        return this.toUriString();
    }

    public static final class Builder {
        private String provider;
        private String type;
        /**
         * Starts as empty rather than null, so appendPath and toUriString can treat a missing path
         * as the empty string.
         */
        private String path = "";

        public Builder() {
        }

        public Builder(String kDataUri) {
            Uri uri = Uri.parse(kDataUri);
            this.provider = uri.getAuthority();
            List<String> segments = uri.getPathSegments();
            this.type = segments.get(0);
            if (segments.size() > 1) {
                for (int i = 1; i < segments.size(); i++) {
                    this.path += (StringUtils.isEmpty(this.path) ? "" : "/") + segments.get(i);
                }
            }
        }

        /**
         * These static readers let the private ContentUri constructor copy the builder's fields.
         */
        static String readProvider(Builder builder) {
            return builder.provider;
        }

        static String readPath(Builder builder) {
            return builder.path;
        }

        static String readType(Builder builder) {
            return builder.type;
        }

        /**
         * Adds a segment to the path
         *
         * @param segment the segment
         * @return self
         */
        public Builder appendPath(String segment) {
            // Null or empty segments are ignored, and a separator is added only after an existing
            // path, so appending "a" and then "b" gives "a/b".
            if (!StringUtils.isEmpty(segment)) {
                if (!StringUtils.isEmpty(this.path)) {
                    this.path += "/" + segment;
                } else {
                    this.path = segment;
                }
            }
            return this;
        }

        /**
         * Performs no checks, so provider and type stay null if they were never set.
         */
        public ContentUri build() {
            return new ContentUri(this);
        }

        /**
         * Sets the provider
         *
         * @param provider the provider
         * @return self
         */
        public Builder setProvider(String provider) {
            this.provider = provider;
            return this;
        }

        /**
         * Sets the type of resource
         *
         * @param type the type
         * @return self
         */
        public Builder setType(String type) {
            this.type = type;
            return this;
        }
    }
}
