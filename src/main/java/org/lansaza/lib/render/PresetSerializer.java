/*
 * Writes a render module's preset to an output stream as one JSON object with two members:
 * "preset_info", built from a copy of the caller's info plus flags, archive name, feature flags,
 * app release code, format version and layout size, and "preset_root", the module's settings as
 * the module itself writes them. The Builder collects the module, info, stream and optional
 * switches, and build() fixes them into final fields. write() then produces the whole output in
 * one pass. For RootLayerModule and KomponentModule the encryption switch starts from the module's
 * own isEncrypted(). A key is only fetched when the module is also an EncryptedModule.
 */
package org.lansaza.lib.render;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KContext;
import org.lansaza.lib.KLog;

public class PresetSerializer {
    private final static String TAG = KLog.tagFor(PresetSerializer.class);
    private final OutputStream output;
    private final boolean encrypt;
    private final boolean includeInternalId;
    private final boolean includeArchive;
    private final boolean indent;
    private final boolean relativeKFiles;
    private final RenderModule module;
    private final PresetInfo.Builder presetInfoBuilder;

    private PresetSerializer(Builder builder) {
        this.module = builder.module;
        this.output = builder.output;
        this.includeInternalId = builder.internalIdEnabled;
        this.includeArchive = builder.archiveEnabled;
        // The encryption switch is taken from the builder's rootDefaults, and relativeKFiles from
        // its defaultsEnabled.
        this.encrypt = builder.rootDefaults;
        this.indent = builder.indentEnabled;
        this.relativeKFiles = builder.defaultsEnabled;
        // A copy, so that writing leaves the caller's info as it is.
        presetInfoBuilder = new PresetInfo.Builder(builder.info.toJson())
                .addFlag(builder.flags.getFlags())
                .setArchive(builder.name);
    }

    @Nullable
    private String encryptPayload(){
        // Both the switch and the EncryptedModule type are needed; otherwise null is returned. The
        // key is derived from the info as built at call time, so it reflects whatever
        // buildPresetInfo has already set.
        if (encrypt && module instanceof EncryptedModule) {
            return ((EncryptedModule)module).getEncryptionKey(presetInfoBuilder.build());
        }
        return null;
    }

    /**
     * Root layer modules report screen columns, rows and size from the shared render state; other
     * modules report zero screens and their view's current pixel size. The info's JSON string is
     * parsed back into a JsonElement so it is written as a nested object rather than a quoted
     * string.
     */
    private JsonElement buildPresetInfo() {
        KContext.RenderState renderState = module.getKContext().getRenderState();
        presetInfoBuilder.setFeatures(String.valueOf(module.getFeatureFlags().getFlags()))
                .setRelease(KAppUtils.getVersionCode(module.getContext()))
                .setVersion(13);
        if (module instanceof RootLayerModule) {
            presetInfoBuilder.setScreens(renderState.getMaxColumnsValue(), renderState.getMaxRowsValue());
            presetInfoBuilder.setSize(renderState.getWidthValue(), renderState.getHeightValue());
        } else {
            presetInfoBuilder.setScreens(0, 0);
            presetInfoBuilder.setSize(module.getView().getWidth(), module.getView().getHeight());
        }
        return KAppUtils.getGson().fromJson(presetInfoBuilder.build().toJson(), JsonElement.class);

    }

    /**
     * Writes the preset info and the module settings as JSON to the output stream
     */
    public void write() throws PresetException {
        TypeAdapter<JsonElement> elementAdapter = KAppUtils.getGson().getAdapter(JsonElement.class);
        // With the builder defaults both switches are false, so both "internal_id" and
        // "internal_archive" are excluded unless enabled.
        Set<String> exclusions = new HashSet<>();
        if (!includeInternalId) {
            exclusions.add("internal_id");
        }
        if (!includeArchive) {
            exclusions.add("internal_archive");
        }
        try {
            // The writer is flushed but never closed, so the caller's stream stays open and
            // remains the caller's to close.
            JsonWriter writer = new JsonWriter(new BufferedWriter(new OutputStreamWriter(output)));
            if (indent) {
                writer.setIndent("  ");
            }

            writer.beginObject();

            writer.name("preset_info");
            elementAdapter.write(writer, buildPresetInfo());

            writer.name("preset_root");
            // Called after buildPresetInfo so the key is computed from the completed info; the
            // null check tells getSettingsCopy separately whether a key exists.
            String encryptionKey = encryptPayload();
            module.getSettingsCopy(writer,
                    Collections.unmodifiableSet(exclusions),
                    encryptionKey, (encryptionKey == null), relativeKFiles);


            writer.endObject();
            writer.flush();
        } catch (Exception e) {
            // Every failure, including runtime exceptions, becomes a PresetException carrying only
            // the message.
            throw new PresetException(e.getMessage());
        }

    }

    public static class Builder {
        private final PresetInfo info;
        private final OutputStream output;
        private final RenderModule module;
        private final PresetInfoFlags flags = new PresetInfoFlags();
        private String name;
        private boolean internalIdEnabled;
        private boolean archiveEnabled;
        private boolean indentEnabled;
        private boolean defaultsEnabled = false;
        private boolean rootDefaults;

        public Builder(@NonNull RenderModule module,
                       @NonNull PresetInfo info,
                       @NonNull OutputStream output) {
            this.module = module;
            this.info = info;
            this.output = output;
            // Other module types leave rootDefaults false; calling setRootDefaults afterwards
            // overrides either value.
            if (module instanceof RootLayerModule) {
                this.rootDefaults = ((RootLayerModule) module).isEncrypted();
            } else if (module instanceof KomponentModule) {
                this.rootDefaults = ((KomponentModule) module).isEncrypted();
            }
        }

        public PresetSerializer build() {
            return new PresetSerializer(this);
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setInternalIdEnabled(boolean internalIdEnabled) {
            this.internalIdEnabled = internalIdEnabled;
            return this;
        }

        public Builder setArchiveEnabled(boolean archiveEnabled) {
            this.archiveEnabled = archiveEnabled;
            return this;
        }

        /**
         * Calls accumulate into one flag set, which is added to the info copy when build() runs.
         */
        public Builder addFlag(int flag) {
            this.flags.addFlags(flag);
            return this;
        }

        public Builder setIndentEnabled(boolean indentEnabled) {
            this.indentEnabled = indentEnabled;
            return this;
        }

        public Builder setRootDefaults(boolean rootDefaults) {
            this.rootDefaults = rootDefaults;
            return this;
        }

        /**
         * True writes the paths of the preset's files relative to the preset, as an exported
         * archive holds them.
         */
        public Builder setDefaultsEnabled(boolean defaultsEnabled) {
            this.defaultsEnabled = defaultsEnabled;
            return this;
        }
    }
}
