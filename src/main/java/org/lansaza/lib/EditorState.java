/*
 * Ties one space to an optional preset archive and turns resources into streams, cached local
 * files, typefaces and icon fonts. Every lookup first passes through resolve, which places a
 * relative built-in resource inside this archive. openStream then resolves a KFile against the
 * archive and opens it. getPresetFile copies that stream into the cache folder once, and
 * loadTypeface and getIconFont build on those copies. States are made only through
 * RenderStateBuilder, and the typeface cache is the only thing they share.
 */
package org.lansaza.lib;

import android.content.Context;
import android.graphics.Typeface;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.lansaza.config.EnvConfig;
import org.lansaza.lib.icons.IconFont;
import org.lansaza.lib.utils.StringHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The preset a space (an {@link EnvConfig}) shows: its archive, and the files read relative to
 * it. A file of the preset itself (a relative resource) is looked up inside the archive; any
 * other resource is read from its own provider.
 */
public class EditorState {
    private static final String TAG = KLog.tagFor(EditorState.class);

    /**
     * Typefaces are shared by every state, keyed by resource URI.
     */
    private static final LruCache<String, Typeface> typefaceCache = new LruCache<>(50);

    private final Context context;
    private final EnvConfig space;
    @Nullable
    private final ModuleResource archive;

    private EditorState(RenderStateBuilder builder) {
        // The application context is kept when there is one, so a state that outlives an activity
        // does not hold on to that activity.
        this.context = builder.context.getApplicationContext() != null ? builder.context.getApplicationContext() : builder.context;
        this.space = builder.space;
        this.archive = builder.archive;
    }

    /**
     * Drops every cached typeface, for all states; the font files already copied to disk stay.
     */
    public static void clearCache() {
        typefaceCache.evictAll();
    }

    /**
     * @return the preset archive, null when the space shows no preset
     */
    @Nullable
    public ModuleResource getArchive() {
        return archive;
    }

    /**
     * getResource, getSource, getPreset and getSelectedPack all return the same archive as
     * getArchive.
     */
    @Nullable
    public ModuleResource getResource() {
        return archive;
    }

    @Nullable
    public ModuleResource getSource() {
        return archive;
    }

    @Nullable
    public ModuleResource getPreset() {
        return archive;
    }

    /**
     * The pack the editor has open (its archive), for the icon packs it holds.
     */
    @Nullable
    public ModuleResource getSelectedPack() {
        return archive;
    }

    /**
     * The files that icon packs give: icon fonts (.ttf, .otf).
     */
    @NonNull
    public ModuleResource.NameFilter getSelectedStyle() {
        // Matches the whole lowercased name: A.TTF passes, while a.ttf.zip and a null name do not.
        return name -> name != null && name.toLowerCase().matches(".*\\.(ttf|otf)");
    }

    @NonNull
    public EnvConfig getSpace() {
        return space;
    }

    /**
     * The preset's name, from its archive; "" without one.
     */
    @NonNull
    public String getName() {
        return archive != null ? archive.getName() : "";
    }

    /**
     * Opens a file of the preset by its path inside the archive.
     */
    @NonNull
    public InputStream openStream(@NonNull String path) throws IOException {
        // A preset path needs the archive to be read from, so without one this fails the same way
        // a missing file does.
        if (archive == null) {
            throw new FileNotFoundException("No preset archive for " + path);
        }
        return openStream(new ModuleResource.Builder(archive).setPath(path).build());
    }

    @NonNull
    public InputStream openStream(@NonNull ModuleResource resource) throws IOException {
        // resolve runs first, so a relative built-in file already points into this archive before
        // it becomes a KFile.
        KFile file = new KFile.Builder(resolve(resource).toUriString()).build();
        // With an archive, the file is resolved against it as a base; otherwise the file is
        // resolved on its own.
        KFile resolved = archive != null
                ? file.resolve(context, new KFile.Builder(archive.toUriString()).build())
                : file.resolve(context);
        // A null from resolve becomes a FileNotFoundException, the same type callers get when
        // there is no archive.
        if (resolved == null) {
            throw new FileNotFoundException("Unable to find " + resource);
        }
        return resolved.openStream(context).getInputStream();
    }

    @NonNull
    public String readString(@NonNull String path) throws IOException {
        // Decodes the file as UTF-8 whatever its own encoding, and the stream is closed even when
        // reading fails.
        try (InputStream stream = openStream(path)) {
            return IOUtils.toString(stream, StandardCharsets.UTF_8);
        }
    }

    /**
     * A local copy of the resource, kept in the cache folder; null when it can't be read.
     */
    @Nullable
    public File getPresetFile(@Nullable ModuleResource resource) {
        if (resource == null) {
            return null;
        }
        // The copy keeps the file's own name (an archive's scan reads its entries under it).
        String full = resource.getFullPath();
        File file = new File(new File(new File(context.getCacheDir(), "resources"),
                StringHelper.hash(resolve(resource).toUriString())), full.substring(full.lastIndexOf('/') + 1));
        // An existing copy is returned as it is, without reading the source again, so it stays
        // until the cache folder is cleared.
        if (!file.exists()) {
            try (InputStream stream = openStream(resource)) {
                FileUtils.copyInputStreamToFile(stream, file);
            } catch (IOException e) {
                // A partial copy is deleted so that the exists check above does not later take it
                // for a complete file.
                FileUtils.deleteQuietly(file);
                KLog.warn(TAG, "Unable to read " + resource + ": " + e.getMessage());
                return null;
            }
        }
        return file;
    }

    @Nullable
    public Typeface loadTypeface(@NonNull ModuleResource resource) {
        // The key is the resolved URI, so the same relative font in two different archives gives
        // two cache entries.
        String key = resolve(resource).toUriString();
        Typeface typeface = typefaceCache.get(key);
        if (typeface == null) {
            File file = getPresetFile(resource);
            if (file == null) {
                return null;
            }
            try {
                // Typeface.createFromFile throws a RuntimeException for a file it cannot read as a
                // font. That case, like an unreadable file, returns null and caches nothing, so
                // the next call tries again.
                typeface = Typeface.createFromFile(file);
            } catch (RuntimeException e) {
                KLog.warn(TAG, "Invalid font " + resource);
                return null;
            }
            typefaceCache.put(key, typeface);
        }
        return typeface;
    }

    /**
     * The icon set of a font resource, with the glyph names of the .json beside it.
     */
    @Nullable
    public IconFont getIconFont(@NonNull ModuleResource resource) {
        File font = getPresetFile(resource);
        // The glyph-name file is found from the resolved font URI and copied into the cache like
        // the font; both copies must exist.
        File json = getPresetFile(IconFont.getJsonFile(resolve(resource).toUriString()));
        if (font == null || json == null) {
            return null;
        }
        try {
            // The icon font is named after the resource's name, for example Icons for
            // fonts/Icons.ttf.
            return IconFont.load(resource.getName(), json, font);
        } catch (IOException e) {
            KLog.warn(TAG, "Unable to load icons " + resource + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * A file of the preset itself takes the archive of this state.
     */
    private ModuleResource resolve(ModuleResource resource) {
        if (archive != null && ModuleResource.isBuiltInGroup(resource.getGroup()) && resource.getArchive().isEmpty()) {
            return new ModuleResource.Builder(archive).setPath(resource.getPath()).build();
        }
        return resource;
    }

    /**
     * Collects the space and an optional archive before build. All the setters write the one
     * archive field, so the last one called wins.
     */
    public static class RenderStateBuilder {
        private final Context context;
        private final EnvConfig space;
        private ModuleResource archive;

        public RenderStateBuilder(@NonNull Context context, @NonNull EnvConfig space) {
            this.context = context;
            this.space = space;
        }

        /**
         * The archive as the settings store it (a kfile URI); empty leaves none.
         */
        public RenderStateBuilder withPresetName(@Nullable String presetName) {
            archive = ModuleResource.isValid(presetName) ? new ModuleResource.Builder(presetName).build() : null;
            return this;
        }

        public RenderStateBuilder withArchive(@Nullable String archive) {
            return withPresetName(archive);
        }

        /**
         * setArchive, setResource and setSource take a resource that is already built and store it
         * without any validity check.
         */
        public RenderStateBuilder setArchive(@Nullable ModuleResource archive) {
            this.archive = archive;
            return this;
        }

        public RenderStateBuilder setResource(@Nullable ModuleResource resource) {
            return setArchive(resource);
        }

        public RenderStateBuilder setSource(@Nullable ModuleResource source) {
            return setArchive(source);
        }

        public EditorState build() {
            return new EditorState(this);
        }
    }
}
