/*
 * Parses, holds and prints kfile URIs as three immutable strings (group, archive and path), all
 * built through Builder. Parsing splits the URI path into segments and moves the first one named
 * like a preset archive, together with the folders before it, into archive. toUriString joins the
 * parts back together, and equals, hashCode and toString all go through that string. The static
 * checks parse the string again on every call. IconPackFactory turns scanner finds into resources
 * and maps files found in a local copy of the edited preset back under that preset's URI.
 */
package org.lansaza.lib;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.regex.Pattern;

import org.lansaza.config.EnvConfig;
import org.lansaza.config.SpaceId;

/**
 * A file a preset uses (font, bitmap, movie, Komponent, icon set...), written in presets as
 * kfile://group/archive/path. The group is the provider that serves it (an app or preset pack
 * package, or the app itself for files inside the preset), the archive is the optional preset
 * archive (a name like "x.klwp" or "x.klwp.zip") and the path locates the file. The older form
 * of {@link KFile}, which presets still store.
 */
public class ModuleResource {

    public static final String SCHEME = "kfile";
    /**
     * The group of the files shipped inside the preset itself.
     */
    public static final String PROVIDER_GROUP = "org.lansaza.provider";

    /**
     * A segment matches when it ends in a dot, k and any three characters, with an optional .zip
     * after: x.klwp and x.kwgt.zip match, and so does a.kxyz, but x.kl.zip does not.
     */
    private static final Pattern ARCHIVE_PATTERN = Pattern.compile(".*\\.(k...)(\\.zip)?");

    /**
     * Filters files by name when listing a folder of resources.
     */
    public interface NameFilter {
        boolean accept(String name);
    }

    private final String group;
    private final String archive;
    private final String path;

    private ModuleResource(Builder builder) {
        this.group = builder.group;
        this.archive = builder.archive;
        this.path = builder.path;
    }

    /**
     * True for a kfile URI with at least a group and a path or an archive.
     */
    public static boolean isValid(@Nullable String uri) {
        // Only the kfile scheme counts: a bare path such as fonts/A.ttf is not valid here, even
        // though the Builder accepts it.
        if (uri == null || !uri.startsWith(SCHEME + "://")) {
            return false;
        }
        ModuleResource res = new Builder(uri).build();
        return !res.group.isEmpty() && (!res.path.isEmpty() || !res.archive.isEmpty());
    }

    /**
     * True for a valid URI that names a preset archive.
     */
    public static boolean isValidArchive(@Nullable String uri) {
        return isValid(uri) && !new Builder(uri).build().archive.isEmpty();
    }

    public static boolean isArchive(@Nullable ModuleResource resource) {
        // True for a whole archive: an archive is set and there is no path inside it.
        return resource != null && !resource.archive.isEmpty() && resource.path.isEmpty();
    }

    /**
     * True for a valid URI of a file (not of a whole archive).
     */
    public static boolean isResource(@Nullable String uri) {
        return isValid(uri) && !new Builder(uri).build().path.isEmpty();
    }

    public static boolean isResourceUri(@Nullable String uri) {
        return isResource(uri);
    }

    public static boolean isKustomFile(@Nullable String uri) {
        return isValid(uri);
    }

    /**
     * Files of the preset itself and of the app's own resources are built in.
     */
    public static boolean isBuiltInGroup(@Nullable String group) {
        // PROVIDER_GROUP counts, and so does a null or empty group; any other group does not.
        return group == null || group.isEmpty() || PROVIDER_GROUP.equals(group);
    }

    @NonNull
    public String getGroup() {
        return group;
    }

    @NonNull
    public String getArchive() {
        return archive;
    }

    @NonNull
    public String getArchiveName() {
        return archive;
    }

    @NonNull
    public String getPath() {
        return path;
    }

    /**
     * The path when there is one, else the archive.
     */
    @NonNull
    public String getFullPath() {
        return !path.isEmpty() ? path : archive;
    }

    /**
     * The last segment of the full path without its extensions: "fonts/My.Font.ttf" gives "My".
     */
    @NonNull
    public String getName() {
        String full = getFullPath();
        // The cut is at the first dot, so the whole chain of extensions goes: the archive
        // x.klwp.zip gives x, and .nomedia gives an empty name.
        String last = full.substring(full.lastIndexOf('/') + 1);
        int dot = last.indexOf('.');
        return dot >= 0 ? last.substring(0, dot) : last;
    }

    /**
     * What a list of resources tells apart: the name, so that one font found in two places is
     * listed once.
     */
    @NonNull
    public String getModuleId() {
        return getName();
    }

    public boolean isArchived() {
        // True for a file inside an archive, where both the archive and the path are set.
        return !archive.isEmpty() && !path.isEmpty();
    }

    /**
     * The same file as part of the preset itself: group and archive dropped.
     */
    @NonNull
    public ModuleResource toRelative() {
        Builder builder = new Builder();
        builder.path = path.isEmpty() ? archive : path;
        return builder.build();
    }

    @NonNull
    public String toUriString() {
        StringBuilder sb = new StringBuilder(SCHEME).append("://").append(group).append('/');
        if (!archive.isEmpty()) {
            sb.append(archive);
            if (!path.isEmpty()) {
                sb.append('/');
            }
        }
        return sb.append(path).toString();
    }

    @Override
    public boolean equals(Object o) {
        // Two resources are equal when they print the same URI, so one built from parts can equal
        // one parsed from a string.
        return o instanceof ModuleResource && toUriString().equals(((ModuleResource) o).toUriString());
    }

    @Override
    public int hashCode() {
        return toUriString().hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return toUriString();
    }

    /**
     * Makes the resources of an icon pack scan from the files found.
     */
    public static final class IconPackFactory {
        private IconPackFactory() {
        }

        /**
         * @param path the kfile uri a scanner found
         * @param pack the edited preset, whose archive the scan reads from a local copy of the
         *             same name: a file found there stands under the preset's own uri
         * @param style accepts the file names of icon fonts
         * @return null for a file that is no icon font
         */
        @Nullable
        public static ModuleResource create(@NonNull Context context, @NonNull String path, @NonNull EnvConfig space,
                                            @Nullable ModuleResource pack, @NonNull NameFilter style) {
            // Invalid URIs and whole archives are dropped first.
            if (!isResource(path)) {
                return null;
            }
            ModuleResource found = new Builder(path).build();
            // The filter sees only the path below the group and archive, for example fonts/A.ttf.
            if (!style.accept(found.getPath())) {
                return null;
            }
            if (pack != null && found.isArchived() && isBuiltInGroup(found.getGroup())
                    && found.getArchive().equals(pack.getArchive())) {
                return new Builder(pack).setPath(found.getPath()).build();
            }
            return found;
        }
    }

    public static class Builder {
        /**
         * The defaults are the built-in group with no archive and no path, which is what a null
         * URI or a bare path starts from.
         */
        private String group = PROVIDER_GROUP;
        private String archive = "";
        private String path = "";

        public Builder() {
        }

        public Builder(@NonNull ModuleResource source) {
            group = source.group;
            archive = source.archive;
            path = source.path;
        }

        /**
         * Reads a kfile URI; anything else is taken as a path inside the preset.
         */
        public Builder(@Nullable String uri) {
            if (uri == null) {
                // A null URI keeps the defaults: a built-in resource with an empty path.
                return;
            }
            if (uri.startsWith(SCHEME + "://")) {
                Uri parsed = Uri.parse(uri);
                // The authority becomes the group, and Uri.getPath decodes percent escapes before
                // the segments are split.
                group = parsed.getAuthority() != null ? parsed.getAuthority() : "";
                appendPath(parsed.getPath());
            } else {
                appendPath(uri);
            }
        }

        public Builder setRoot(@Nullable String root) {
            // A null or empty root keeps the current group instead of clearing it.
            if (root != null && !root.isEmpty()) {
                group = root;
            }
            return this;
        }

        /**
         * A file kept by a space of its own (a flow's files): its group is the space id.
         */
        public Builder withSpaceId(@NonNull SpaceId spaceId) {
            return setRoot(spaceId.toString());
        }

        public Builder setArchive(@Nullable String archive) {
            // The archive is stored after slash cleanup only, without the archive-name check that
            // appendPath applies.
            this.archive = clean(archive);
            return this;
        }

        public Builder setPath(@Nullable String path) {
            // The path is cleared first, so the new value replaces the old one instead of
            // extending it.
            this.path = "";
            return appendPath(path);
        }

        /**
         * Adds segments to the path; when no archive is set, a segment named like a preset archive
         * becomes the archive with the folders before it, as KFile reads it ("presets/x.klwp" of a
         * pack's provider).
         */
        public Builder appendPath(@Nullable String part) {
            for (String segment : clean(part).split("/")) {
                if (segment.isEmpty()) {
                    continue;
                }
                // Only the first archive-like segment moves. presets/x.klwp/fonts/A.ttf gives the
                // archive presets/x.klwp and the path fonts/A.ttf. Once an archive is set, a later
                // y.kwgt stays in the path.
                if (archive.isEmpty() && ARCHIVE_PATTERN.matcher(segment).matches()) {
                    archive = path.isEmpty() ? segment : path + "/" + segment;
                    path = "";
                } else {
                    path = path.isEmpty() ? segment : path + "/" + segment;
                }
            }
            return this;
        }

        public Builder addPath(@Nullable String part) {
            return appendPath(part);
        }

        /**
         * Replaces the extension of the archive ("x.kwgt" with "klwp" gives "x.klwp").
         */
        public Builder setExtension(@Nullable String extension) {
            if (extension != null && !archive.isEmpty()) {
                // A trailing .zip goes along with the old extension, and a leading dot on the new
                // one is ignored: x.kwgt.zip with .klwp gives x.klwp. Without an archive nothing
                // changes.
                String base = archive.endsWith(".zip") ? archive.substring(0, archive.length() - 4) : archive;
                int dot = base.lastIndexOf('.');
                archive = (dot >= 0 ? base.substring(0, dot) : base) + "." + extension.replaceFirst("^\\.", "");
            }
            return this;
        }

        public ModuleResource build() {
            return new ModuleResource(this);
        }

        private static String clean(@Nullable String part) {
            if (part == null) {
                return "";
            }
            // Runs of slashes collapse to one, then one leading and one trailing slash are
            // removed: //a///b/ gives a/b.
            return part.replaceAll("/+", "/").replaceAll("^/|/$", "");
        }
    }
}
