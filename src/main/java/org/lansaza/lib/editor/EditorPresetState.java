/*
 * An immutable value made of a State plus an optional error, source resource, file name, path and
 * restore flag, all fixed at build time. The Builder fixes the state in its constructor and
 * collects the rest through chained setters, and any field left unset stays null or false. isDirty
 * is derived from the state and the restore flag, and toString shows the state followed by the
 * error's message.
 */
package org.lansaza.lib.editor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.lansaza.lib.ModuleResource;

/**
 * One step of the editor's preset loading and saving, as published by
 * {@link EditorPresetManager#observeState()}.
 */
public class EditorPresetState {

    /**
     * EditorActivity acts on PRESET_LOADED, PRESET_SAVED and ERROR, while EditorFragment forwards
     * only PRESET_LOADED.
     */
    public enum State {
        READY,
        LOADING,
        SAVING,
        BG_SAVING,
        PRESET_LOADED,
        PRESET_SAVED,
        PRESET_AUTO_SAVED,
        ERROR
    }

    private final State state;
    @Nullable
    private final Throwable error;
    @Nullable
    private final ModuleResource source;
    @Nullable
    private final String fileName;
    @Nullable
    private final String path;
    private final boolean restore;

    private EditorPresetState(Builder builder) {
        this.state = builder.state;
        this.error = builder.error;
        this.source = builder.source;
        this.fileName = builder.fileName;
        this.path = builder.path;
        this.restore = builder.restore;
    }

    public State getState() {
        return state;
    }

    @Nullable
    public Throwable getError() {
        return error;
    }

    @Nullable
    public ModuleResource getSource() {
        return source;
    }

    @Nullable
    public String getFileName() {
        return fileName;
    }

    @Nullable
    public String getPath() {
        return path;
    }

    public boolean isRestore() {
        return restore;
    }

    /**
     * A preset loaded from a restore point differs from the stored one, so it still needs a save.
     */
    public boolean isDirty() {
        // For example, PRESET_LOADED with restore set is dirty. Restore set with PRESET_SAVED is
        // not, and neither is PRESET_LOADED without restore.
        return state == State.PRESET_LOADED && restore;
    }

    @NonNull
    @Override
    public String toString() {
        // With no error, the text ends after the bracketed state and a space.
        return "EditorPresetState [" + state + "] " + (error != null ? error.getMessage() : "");
    }

    public static final class Builder {
        private final State state;
        private Throwable error;
        private ModuleResource source;
        private String fileName;
        private String path;
        private boolean restore;

        /**
         * The state is required and can't change afterwards; every other field is optional.
         */
        public Builder(@NonNull State state) {
            this.state = state;
        }

        public Builder setError(@Nullable Throwable error) {
            this.error = error;
            return this;
        }

        public Builder setSource(@Nullable ModuleResource source) {
            this.source = source;
            return this;
        }

        public Builder setFileName(@Nullable String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setPath(@Nullable String path) {
            this.path = path;
            return this;
        }

        public Builder setRestore(boolean restore) {
            this.restore = restore;
            return this;
        }

        public EditorPresetState build() {
            return new EditorPresetState(this);
        }
    }
}
