/*
 * Collects what an editor screen needs: its fragment class, an argument Bundle holding the module
 * id and other values, and whether the screen replaces or covers the current one. Every setter
 * returns the builder so calls can be chained. Several setters are aliases of one another, and
 * prepare and build change nothing. start hands the builder to the EditorActivity, which reads the
 * class, arguments, flags and modal state back through the package-private getters.
 */
package org.lansaza.lib.editor;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.lansaza.lib.render.RenderModule;

/**
 * Names an editor screen (a fragment class), the module it edits and its arguments, then shows
 * it in the {@link EditorActivity} that built it.
 */
public class ActionBuilder {

    /**
     * Bundle keys under which the screen finds the id of the module and the formula switch.
     */
    public static final String ARG_MODULE_ID = "org.lansaza.args.editor.MODULE_ID";
    public static final String ARG_FORMULA = "org.lansaza.args.editor.FORMULA";

    /**
     * The screen takes the place of the current one instead of going on top of it.
     */
    public static final int FLAG_REPLACE = 1;

    private final EditorActivity activity;
    private final Class<? extends Fragment> screenClass;
    private final Bundle args = new Bundle();
    /**
     * A bit set tested by hasFlag; withFlags replaces it entirely rather than adding bits.
     */
    private int flags = 0;
    private boolean modal = false;

    ActionBuilder(@NonNull EditorActivity activity, @NonNull Class<? extends Fragment> screenClass) {
        this.activity = activity;
        this.screenClass = screenClass;
    }

    public ActionBuilder withModule(@Nullable RenderModule module) {
        // A null module leaves any id already set, whereas withKey with null writes a null id.
        if (module != null) {
            args.putString(ARG_MODULE_ID, module.getId());
        }
        return this;
    }

    /**
     * The id of the module the screen edits.
     */
    public ActionBuilder withKey(@Nullable String moduleId) {
        // Overwrites an id set by withModule; the last call wins.
        args.putString(ARG_MODULE_ID, moduleId);
        return this;
    }

    public ActionBuilder withArg(String key, @Nullable String value) {
        args.putString(key, value);
        return this;
    }

    /**
     * withString and putString both do exactly what withArg does.
     */
    public ActionBuilder withString(String key, @Nullable String value) {
        return withArg(key, value);
    }

    public ActionBuilder putString(String key, @Nullable String value) {
        return withArg(key, value);
    }

    public ActionBuilder withInt(String key, int value) {
        args.putInt(key, value);
        return this;
    }

    /**
     * putInt and addArg both do exactly what withInt does.
     */
    public ActionBuilder putInt(String key, int value) {
        return withInt(key, value);
    }

    public ActionBuilder addArg(String key, int value) {
        return withInt(key, value);
    }

    public ActionBuilder putBundle(String key, @Nullable Bundle value) {
        args.putBundle(key, value);
        return this;
    }

    public ActionBuilder putStringArray(String key, @Nullable String[] value) {
        args.putStringArray(key, value);
        return this;
    }

    /**
     * The screen edits the value as a formula.
     */
    public ActionBuilder withFormula() {
        args.putBoolean(ARG_FORMULA, true);
        return this;
    }

    public ActionBuilder withFlags(int flags) {
        this.flags = flags;
        return this;
    }

    /**
     * The screen goes over the current one, which stays below it.
     */
    public ActionBuilder setModal() {
        modal = true;
        return this;
    }

    /**
     * Same as setModal.
     */
    public ActionBuilder asDialog() {
        return setModal();
    }

    /**
     * prepare and build return the builder unchanged; nothing is checked before start.
     */
    public ActionBuilder prepare() {
        return this;
    }

    public ActionBuilder build() {
        return this;
    }

    public void start() {
        // The activity reads this builder's state back, and getArgs returns the live bundle rather
        // than a copy.
        activity.showScreen(this);
    }

    public void show() {
        start();
    }

    Class<? extends Fragment> getScreenClass() {
        return screenClass;
    }

    Bundle getArgs() {
        return args;
    }

    boolean hasFlag(int flag) {
        // True if any bit of flag is set: flags 3 tested against FLAG_REPLACE 1 gives 3 & 1 = 1,
        // which is true, while the default of 0 makes every test false.
        return (flags & flag) != 0;
    }

    boolean isModal() {
        return modal;
    }
}
