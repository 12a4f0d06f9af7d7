package org.lansaza.lib.render;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.lansaza.api.CacheHelper;
import org.lansaza.config.variants.PresetVariant;
import org.lansaza.lib.AppSettings;
import org.lansaza.lib.KContext;
import org.lansaza.lib.KLog;
import org.lansaza.lib.ModuleResource;

/**
 * Class used to export a {@link Preset}. Look at {@link PresetExporter.Builder} to
 * customize the export process
 *
 */
public class PresetExporter {

    private final static String logTag = KLog.tagFor(PresetExporter.class);

    private final RenderModule module;
    private final PresetInfo info;

    private final boolean compress;
    private final boolean includeResources;
    private final boolean smallThumbs;
    private Bitmap landscapeThumb;
    private Bitmap portraitThumb;

    /**
     * Info is rebuilt from the builder fields only. Locked mirrors compress, and version and size
     * are left unset.
     */
    private PresetExporter(Builder builder) {
        module = Builder.getModule(builder);
        compress = Builder.isCompress(builder);
        includeResources = Builder.isIncludeResources(builder);
        smallThumbs = Builder.isSmallThumbs(builder);
        info = new PresetInfo.Builder()
                .setAuthor(Builder.getAuthor(builder))
                .setEmail(Builder.getEmail(builder))
                .setTitle(Builder.getTitle(builder))
                .setDescription(Builder.getDescription(builder))
                .setLocked(compress)
                .setArchive(Builder.getArchive(builder))
                .build();
    }

    /**
     * Takes ownership of source and closes it after copying.
     */
    private static void addZipEntry(ZipOutputStream zos, String entryName, InputStream source)
            throws IOException {
        zos.putNextEntry(new ZipEntry(entryName));
        IOUtils.copy(source, zos);
        source.close();
        zos.closeEntry();
    }

    /**
     * Output is always WebP at quality 80, whatever the target file's extension. With recycle set,
     * the bitmap can't be drawn or compressed again afterwards.
     */
    private static void saveThumbnail(Bitmap bitmap, File toFile, Boolean recycle)
            throws IOException {
        FileOutputStream fos = new FileOutputStream(toFile);
        bitmap.compress(Bitmap.CompressFormat.WEBP, 80, fos);
        fos.close();

        if (recycle) {
            bitmap.recycle();
        }
    }

    private Context getContext() {
        return module.getContext();
    }

    private PresetVariant getVariant() {
        return isKomponent() ? PresetVariant.komponent() : PresetVariant.defaultVariant();
    }

    private boolean isKomponent() {
        return module instanceof KomponentModule;
    }

    /**
     * Perform the export to the given {@link OutputStream}
     *
     * @param stream the stream to write the preset to
     * @throws PresetException
     */
    public void export(OutputStream stream) throws PresetException, IOException {
        ZipOutputStream zos = new ZipOutputStream(stream);
        zos.setLevel(Deflater.BEST_SPEED);

        File pThumbFile = null;
        File lThumbFile = null;
        PresetInfo presetInfo = info;

        // saveThumbnail recycles these bitmaps. A second export therefore omits the thumbnails
        // unless createThumbnails runs again.
        if (portraitThumb != null && !portraitThumb.isRecycled()) {
            pThumbFile = CacheHelper.getCacheFile(getContext(), "editor", "tp.jpg");
            saveThumbnail(portraitThumb, pThumbFile, true);
        }
        if (landscapeThumb != null && !landscapeThumb.isRecycled()) {
            lThumbFile = CacheHelper.getCacheFile(getContext(), "editor", "tl.jpg");
            saveThumbnail(landscapeThumb, lThumbFile, true);
        }

        // Turned off while the komponent setters and the serializer run, and turned back on when
        // the export ends, after the zip is closed on success.
        module.setNotifyDataChanges(false);
        try {

        // For komponents, the builder metadata is copied into the module and the module's own
        // preset info is serialised instead of info. The locked and archive values built in the
        // constructor are not used here.
        if (isKomponent()) {
            KomponentModule komponent = (KomponentModule) module;
            komponent.setTitle(info.getTitle());
            komponent.setDescription(info.getDescription());
            komponent.setAuthor(info.getAuthor());
            komponent.setEmail(info.getEmail());
            presetInfo = komponent.getPresetInfo();
        }

        // Write preset
        zos.putNextEntry(new ZipEntry(getVariant().getPresetFileName()));
        // Entries are written in this order: preset file, thumbnails, resources. Flag 2 is set
        // when resources are left out and flag 8 when compress is on. Compressing without
        // resources gives 2 | 8 = 10.
        PresetSerializer serializer = new PresetSerializer
                .Builder(module, presetInfo, zos)
                .setRootDefaults(compress)
                .setInternalIdEnabled(true)
                .setArchiveEnabled(true)
                .setDefaultsEnabled(true)
                .setIndentEnabled(true)
                .addFlag(includeResources ? 0 : PresetInfoFlags.flagValue2)
                .addFlag(compress ? PresetInfoFlags.flagValue8 : 0)
                .build();
        serializer.write();
        zos.closeEntry();

        // Write thumbs
        if (pThumbFile != null) {
            addZipEntry(zos, getVariant().getPortraitThumbFileName(), new FileInputStream(pThumbFile));
        }

        if (lThumbFile != null) {
            addZipEntry(zos, getVariant().getLandscapeThumbFileName(), new FileInputStream(lThumbFile));
        }

        // Write resources
        if (includeResources) {
            // Each archive entry name is written once, because ZipOutputStream throws ZipException
            // on a duplicate name. A resource that fails to resolve or read is logged and skipped,
            // and the export continues.
            Set<String> archived = new HashSet<>();
            ModuleResource[] modResources = module.getResources(true);
            for (ModuleResource res : modResources) {
                String target = res.toRelative().getPath();
                try (InputStream fis = module.getKContext().getConfig().openStream(res)) {
                    if (!archived.contains(target)) {
                        new StringBuilder().append("Storing resources: ").append(Arrays.toString(modResources));
                        addZipEntry(zos, target, fis);
                        archived.add(target);
                    } else {
                        KLog.warn(logTag, "Trying to store an invalid file: " + res);
                    }
                } catch (Exception e) {
                    KLog.warn(logTag, "Unable to read resource at KFile: " + res, e);
                }
            }
        }

        // Closing the zip stream also closes the caller's stream.
        zos.close();

        // Records the builder-derived info, even for komponents.
        AppSettings.getInstance(getContext()).setLastUsedPreset(info);
        } finally {
            this.module.setNotifyDataChanges(true);
        }

    }

    /**
     * Write the landscape or the portrait thumbnail to the given file, if available
     *
     * @param target    target file
     * @param landscape true to write the landscape thumbnail
     */
    public void writeThumbnail(File target, Boolean landscape) {

        Bitmap bitmap;
        if (landscape) {
            bitmap = landscapeThumb;
        } else {
            bitmap = portraitThumb;
        }

        if (bitmap != null && !bitmap.isRecycled()) {
            try {
                saveThumbnail(bitmap, target, false);
            } catch (IOException e) {
                KLog.error(logTag, "Error storing thumb", e);
            }
        }
    }

    /**
     * Create a default thumbnails from the current state of the {@link RenderModule}
     */
    @UiThread
    public void createDefaultThumbnails() {
        createThumbnails(true);
    }

    /**
     * Create a default thumbnails from the current state of the {@link RenderModule}
     */
    @UiThread
    public void createThumbnails(Boolean orientationAware) {
        // Thumbnails are square: 341x341 when small, otherwise 1024x1024.
        int width = smallThumbs ? 341 : 1024;
        int height = smallThumbs ? 341 : 1024;

        // Komponents get only a portrait thumbnail.
        if (isKomponent()) {
            portraitThumb = module.createBitmap(width, height);
        } else if (!orientationAware) {
            // Any module that isn't a KomponentModule must be a RootLayerModule, or this cast
            // throws ClassCastException.
            RootLayerModule rootLayer = (RootLayerModule) module;
            portraitThumb = rootLayer.createBitmap(width, height);
        } else {
            // Renders the opposite orientation first by swapping width and height, then restores
            // the size and renders the current one. The render state always ends at its initial
            // size. For example, a 1080x1920 portrait state is set to 1920x1080 for the landscape
            // thumb, then back to 1080x1920 for the portrait thumb.
            RootLayerModule rootLayer = (RootLayerModule) module;
            boolean initLandscape = getContext().getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE;
            KContext.RenderState renderState = rootLayer.getRenderState();
            int initWidth = renderState.getWidthValue();
            int initHeight = renderState.getHeightValue();

            renderState.setSize(initHeight, initWidth);
            rootLayer.invalidateSize();

            if (initLandscape) {
                portraitThumb = rootLayer.createBitmap(width, height);
            } else {
                landscapeThumb = rootLayer.createBitmap(width, height);
            }

            renderState.setSize(initWidth, initHeight);
            rootLayer.invalidateSize();

            if (initLandscape) {
                landscapeThumb = rootLayer.createBitmap(width, height);
            } else {
                portraitThumb = rootLayer.createBitmap(width, height);
            }
        }
    }

    /**
     * Builder object for {@link PresetExporter}
     */
    public static class Builder {
        private final RenderModule module;
        private boolean compress = false;
        private boolean includeResources = true;
        private boolean smallThumbs = false;
        private String title;
        private String description;
        private String author;
        private String email;
        private String archive;

        /**
         * Create a builder for the given {@link RenderModule}
         *
         * @param module module to export
         */
        public Builder(@NonNull RenderModule module) {
            this.module = module;
        }

        /**
         * Copies title, description, author and email from the preset's info, but not the archive.
         */
        public Builder(@NonNull Preset preset) {
            this.module = preset.getRootLayer();
            PresetInfo info = preset.getInfo();
            if (info != null) {
                this.author = info.getAuthor();
                this.email = info.getEmail();
                this.title = info.getTitle();
                this.description = info.getDescription();
            }
        }

        static boolean isCompress(Builder b) {
            return b.compress;
        }

        static RenderModule getModule(Builder b) {
            return b.module;
        }

        static String getTitle(Builder b) {
            return b.title;
        }

        static String getArchive(Builder b) {
            return b.archive;
        }

        static String getDescription(Builder b) {
            return b.description;
        }

        static String getAuthor(Builder b) {
            return b.author;
        }

        static String getEmail(Builder b) {
            return b.email;
        }

        static boolean isIncludeResources(Builder b) {
            return b.includeResources;
        }

        static boolean isSmallThumbs(Builder b) {
            return b.smallThumbs;
        }

        /**
         * Build a {@link PresetExporter} with the configuration of the Builder
         *
         * @return a new {@link PresetExporter} instance
         */
        public PresetExporter build() {
            return new PresetExporter(this);
        }

        /**
         * Set the archive name
         *
         * @param name archive name
         * @return the Builder
         */
        public Builder setArchive(String name) {
            this.archive = name;
            return this;
        }

        /**
         * Set the preset author
         *
         * @param author author
         * @return the Builder
         */
        public Builder setAuthor(String author) {
            this.author = author;
            return this;
        }

        /**
         * Set the preset description
         *
         * @param description A desrciption
         * @return the Builder
         */
        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        /**
         * Set the author email
         *
         * @param email author email
         * @return the Builder
         */
        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        /**
         * If true includes resources in the export
         *
         * @param value boolean value
         * @return the Builder
         */
        public Builder setIncludeResources(boolean value) {
            this.includeResources = value;
            return this;
        }

        /**
         * If true generates smaller thumbnails
         *
         * @param value boolean value
         * @return the Builder
         */
        public Builder setSmallThumbs(boolean value) {
            smallThumbs = value;
            return this;
        }

        /**
         * If true the preset is exported locked and flagged as compressed
         *
         * @param compress boolean value
         * @return the Builder
         */
        public Builder setCompress(boolean compress) {
            this.compress = compress;
            return this;
        }

        /**
         * Set the target preset title
         *
         * @param title target title
         * @return the Builder
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

    }
}
