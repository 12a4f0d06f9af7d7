package org.lansaza.lib.render;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import org.lansaza.config.variants.PresetVariant;
import org.lansaza.lib.EditorState;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KLog;
import org.lansaza.lib.ModuleResource;

/**
 * Contains information about a {@link Preset}, including title,
 * description, size, features and so on
 *
 */
@Deprecated
public class PresetInfo {

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("author")
    private String author;

    @SerializedName("email")
    private String email;

    @SerializedName("version")
    private int version;

    @SerializedName("width")
    private int width;

    @SerializedName("height")
    private int height;

    /**
     * Stored as the screen count minus one. 0 means one screen, and 2 means getXscreenCount
     * returns 3. setScreens clamps it to at least 0, and the serializer drops the value 0.
     */
    @SerializedName("xscreens")
    private int xscreens;

    @SerializedName("yscreens")
    private int yscreens;

    @SerializedName("locked")
    private boolean locked = false;

    @SerializedName("features")
    private String features;

    @SerializedName("release")
    private int release;

    @SerializedName("archive")
    private String archive;

    /**
     * Persisted copy of flags, which is transient. toJson copies flags into pflags, and
     * Builder.build merges pflags back into flags. An instance parsed straight by Gson reports
     * hasFlag false until it passes through build.
     */
    @SerializedName("pflags")
    private int pflags = 0;

    private final transient PresetInfoFlags flags = new PresetInfoFlags();

    private static final String logTag = KLog.tagFor(PresetInfo.class);

    private PresetInfo() {
    }

    static PresetInfo load(InputStream stream, String fallbackTitle) {
        PresetInfo info = parseStream(stream, fallbackTitle);
        return info;
    }

    /**
     * Reads only the info object, and only when preset_info is the first key of the top-level
     * object. The rest of the file is not parsed. Never returns null: on any failure the result
     * holds just fallbackTitle.
     */
    private static PresetInfo parseStream(InputStream stream, String fallbackTitle) {
        PresetInfo info = null;
        if (stream != null) {
            try {
                JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(stream)));
                reader.beginObject();
                String fieldname = reader.nextName();
                if (fieldname.equals(Preset.keyPresetInfo)) {
                    info = KAppUtils.getGson().fromJson(reader, PresetInfo.class);
                }
                reader.close();
            } catch (Exception e) {
                KLog.error(logTag, "Unable to read preset", e);
            }
        }

        // Return a preset info holding only the fallback title
        if (info == null) {
            info = new PresetInfo.Builder()
                    .setTitle(fallbackTitle)
                    .build();
        }
        return info;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Return the number of screens in X domain
     *
     * @return xscreens
     */
    public int getXscreenCount() {
        return xscreens + 1;
    }

    /**
     * Return the number of screens in Y domain
     *
     * @return yscreens
     */
    public int getYscreenCount() {
        return yscreens + 1;
    }

    /**
     * Returns true if the given preset has the given flag set
     *
     * @param flag the flag to check
     * @return true if the flag is set
     */
    public boolean hasFlag(int flag) {
        return this.flags.hasFlags(flag);
    }

    public int getFlags() {
        return this.flags.getFlags();
    }

    /**
     * Return true if the release number of this preset is above 322000000
     *
     * @return true if the release is above 322000000
     */
    public boolean isModernRelease() {
        return this.release > 322000000;
    }

    /**
     * Return true if the preset contains screen size information
     *
     * @return true if this preset contains size information
     */
    public boolean hasScreenSize() {
        // Both dimensions must be non-zero. Preset relies on this to decide whether to read the
        // size from the thumbnail.
        return this.width != 0 && this.height != 0;
    }

    /**
     * If true, the preset is locked
     *
     * @return true if the preset is locked
     */
    public boolean isLocked() {
        return this.locked;
    }

    /**
     * Return a JSON representation of this object
     *
     * @return string containing a JSON representation of this object
     */
    public String toJson() {
        // Copies flags into pflags first, so flags added through the builder reach the JSON.
        this.pflags = flags.getFlags();
        Gson gson = new GsonBuilder()
                .setPrettyPrinting()
                .disableHtmlEscaping()
                .registerTypeAdapter(PresetInfo.class, new PresetInfoSerializer())
                .create();
        return gson.toJson(this, PresetInfo.class);
    }

    public String getArchive() {
        return archive;
    }

    public String getAuthor() {
        return author;
    }

    @Override
    public String toString() {
        String result = title;
        if (!TextUtils.isEmpty(description)) {
            result += '\n' + description;
        }
        if (!TextUtils.isEmpty(author)) {
            result += "\nAuthor: " + author;
        }
        return result;
    }

    public String getDescription() {
        return description;
    }

    public String getEmail() {
        return email;
    }

    public int getHeight() {
        return height;
    }

    public int getRelease() {
        return release;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Return the target preset format version
     *
     * @return a version number
     */
    public int getVersion() {
        return version;
    }

    /**
     * Drops archive when it isn't a valid archive, empty author and email, and zero xscreens and
     * yscreens, which mean a single screen.
     */
    private static class PresetInfoSerializer implements JsonSerializer<PresetInfo> {
        @Override
        public JsonElement serialize(PresetInfo info, Type typeOfSrc,
                                     JsonSerializationContext context) {
            JsonObject json = (JsonObject) KAppUtils.getPrettyGson().toJsonTree(info);
            if (json.has("archive")) {
                JsonElement archive = json.get("archive");
                if (!ModuleResource.isValidArchive(archive.getAsString())) {
                    json.remove("archive");
                }
            }
            if (json.has("author") && TextUtils.isEmpty(json.get("author").getAsString())) {
                json.remove("author");
            }
            if (json.has("email") && TextUtils.isEmpty(json.get("email").getAsString())) {
                json.remove("email");
            }
            if (json.has("xscreens") && json.get("xscreens").getAsInt() == 0) {
                json.remove("xscreens");
            }
            if (json.has("yscreens") && json.get("yscreens").getAsInt() == 0) {
                json.remove("yscreens");
            }
            return json;
        }
    }

    /**
     * Builder class for {@link PresetInfo}
     */
    public static class Builder {

        private PresetInfo info;

        protected Builder() {
            info = new PresetInfo();
        }

        /**
         * A null or unparsable object gives an empty info. Parse errors are swallowed.
         */
        protected Builder(@Nullable JsonObject jsonObject) {
            if (jsonObject != null) {
                try {
                    info = KAppUtils.getGson().fromJson(jsonObject, PresetInfo.class);
                } catch (Exception ignored) {
                }
            }
            if (info == null) {
                info = new PresetInfo();
            }
        }

        public Builder(@Nullable String json) {
            if (!TextUtils.isEmpty(json)) {
                try {
                    this.info = KAppUtils.getGson().fromJson(json, PresetInfo.class);
                } catch (Exception ignored) {
                }
            }
            if (info == null) {
                info = new PresetInfo();
            }
        }

        /**
         * Reads the info at the head of a preset file, as {@link PresetInfo#load} does.
         */
        public Builder(@Nullable InputStream stream) {
            this.info = parseStream(stream, null);
        }

        /**
         * Wraps the given instance without copying, so setters and build modify it directly.
         */
        protected Builder(@NonNull PresetInfo info) {
            this.info = info;
        }

        public Builder(@NonNull EditorState state, @NonNull String presetArchive) {
            // Strips ".k" plus any three characters and an optional ".zip", anywhere in the name.
            // For example, "clock.kwgt.zip" becomes "clock".
            String archive = presetArchive.replaceAll("\\.k...(\\.zip)?", "");
            try {
                this.info = PresetInfo.load(
                        state.openStream(PresetVariant.fromArchiveName(presetArchive).getPresetFileName()),
                        archive);
            } catch (IOException e) {
                KLog.error(logTag, "Unable to read preset info", e);
            }
            // load never returns null, so this runs only when opening the stream throws.
            if (info == null) {
                info = new PresetInfo();
                this.setTitle(archive);
            }
        }

        /**
         * Add a feature flag to this preset
         * @param flag the flag which will be added
         *
         * @return the builder
         */
        public Builder addFlag(int flag) {
            info.flags.addFlags(flag);
            return this;
        }

        /**
         * Build the preset info with the parameters passed in this builder.
         *
         * @return a new PresetInfo
         */
        public PresetInfo build() {
            // Returns the same instance each time. Merging pflags again is harmless because OR is
            // idempotent.
            info.flags.addFlags(info.pflags);
            return info;
        }

        /**
         * Set the archive where this preset is stored
         *
         * @param archive archive
         * @return the Builder
         */
        public Builder setArchive(@Nullable String archive) {
            // A null or empty archive keeps the current value.
            if (!TextUtils.isEmpty(archive)) {
                info.archive = archive;
            }
            return this;
        }

        protected Builder setAuthor(String author) {
            info.author = author;
            return this;
        }

        protected Builder setDescription(String description) {
            info.description = description;
            return this;
        }

        protected Builder setEmail(String email) {
            info.email = email;
            return this;
        }

        public Builder setFeatures(String fetaures) {
            info.features = fetaures;
            return this;
        }

        protected Builder setLocked(boolean locked) {
            info.locked = locked;
            return this;
        }

        public Builder setRelease(int release) {
            info.release = release;
            return this;
        }

        /**
         * Set the maximum number of screens in X and Y domain
         *
         * @param xscreens number of screens in X domain
         * @param yscreens number of screens in Y domain
         * @return the Builder
         */
        public Builder setScreens(int xscreens, int yscreens) {
            info.xscreens = Math.max(0, xscreens);
            info.yscreens = Math.max(0, yscreens);
            return this;
        }

        /**
         * Sets the target screen size
         *
         * @param width  target screen width in pixels
         * @param height target screen height in pixels
         * @return the Builder
         */
        public Builder setSize(int width, int height) {
            // Not validated. A 0 in either dimension makes hasScreenSize false.
            info.width = width;
            info.height = height;
            return this;
        }

        protected Builder setTitle(String title) {
            info.title = title;
            return this;
        }

        protected Builder setVersion(int version) {
            info.version = version;
            return this;
        }
    }

}
