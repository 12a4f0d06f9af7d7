package org.lansaza.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import org.apache.commons.lang3.StringUtils;
import org.lansaza.config.BuildEnv;
import org.lansaza.lib.editor.expression.EditorOptions;
import org.lansaza.lib.options.PreviewBg;
import org.lansaza.lib.options.PreviewRatio;
import org.lansaza.lib.render.PresetStyle;

/**
 * Editor UI preferences kept in the private "editor" SharedPreferences file. Every setter uses
 * apply(), so the in-memory value changes at once and the disk write happens in the background.
 */
public class EditorPrefs {

    private final SharedPreferences prefs;
    private static final String PREFS_NAME = "editor";
    /**
     * Uses every letter from a to z, so the default sample shows each Latin letter in a font
     * preview.
     */
    private static final String DEFAULT_SAMPLE_TEXT = "Grumpy wizards make toxic brew for the evil Queen and Jack";
    private static final String KEY_PREVIEW_BG = "preview_bg";
    private static final String KEY_PREVIEW_RATIO = "preview_ratio";
    private static final String KEY_PREVIEW_LOCK = "preview_toggle_lock";
    private static final String KEY_PREVIEW_AUTO_ZOOM = "preview_toggle_auto_zoom";
    private static final String KEY_PREVIEW_HIDE_UNSELECTED = "preview_toggle_hide_unselected";
    private static final String KEY_PREVIEW_ROTATE = "preview_toggle_rotate";
    private static final String KEY_PREVIEW_GYRO = "preview_toggle_gyro";
    private static final String KEY_PREVIEW_CIRCLE_MASK = "preview_toggle_circle_mask";
    private static final String KEY_PREVIEW_AMBIENT = "preview_toggle_ambient";
    private static final String KEY_PREVIEW_VISUALIZER = "preview_toggle_visualizer";
    private static final String KEY_DENSE_PRESET_LIST = "dense_preset_list";
    private static final String KEY_LAST_CHANGELOG_SHOWN = "last_changelog_shown";
    private static final String KEY_UNREAD_PLUGIN_WARN_SHOWN = "unread_plugin_warn_shown";
    private static final String KEY_DRAWER_SHOWN = "drawer_shown";
    private static final String KEY_THEME = "theme";
    private static final String KEY_FONT_SAMPLE_TEXT = "font_sample_text";
    private static final String KEY_LAST_LOAD_PRESET_TAB = "last_load_preset_tab";
    private static final String KEY_FORMULA_EDITOR_OPTIONS = "formula_editor_options";
    private static final String TAG = KLog.tagFor(EditorPrefs.class);

    private static EditorPrefs instance = null;

    /**
     * Editor settings for the app
     */
    @SuppressLint("CommitPrefEdits")
    protected EditorPrefs(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the current instance of this class
     */
    public static EditorPrefs getInstance(Context context) {
        // Created on first call and shared afterwards. Only the SharedPreferences handle is kept,
        // not the context passed in.
        if (instance == null) {
            instance = new EditorPrefs(context);
        }
        return instance;
    }

    /**
     * @return true if the drawer has been shown
     */
    public boolean isDrawerShown() {
        return prefs.getBoolean(KEY_DRAWER_SHOWN, false);
    }

    /**
     * @return the sample font text
     */
    public String getFontSampleText() {
        return prefs.getString(KEY_FONT_SAMPLE_TEXT, DEFAULT_SAMPLE_TEXT);
    }

    /**
     * @return the last selected tab of the preset loader
     */
    public int getLastLoadPresetTab(int i) {
        // The caller supplies the tab to use when none has been stored.
        return prefs.getInt(KEY_LAST_LOAD_PRESET_TAB, i);
    }

    /**
     * @return the preview bg
     */
    public PreviewBg getPreviewBg() {
        // A missing value, or a name that is no longer a PreviewBg constant, falls back to the
        // normal preset style default. Only the second case is logged.
        String widgetBg = prefs.getString(KEY_PREVIEW_BG, null);
        if (widgetBg != null) {
            try {
                return PreviewBg.valueOf(widgetBg);
            } catch (IllegalArgumentException e) {
                KLog.warn(TAG, "Unable to convert pref to WidgetBG", e);
            }
        }
        return PresetStyle.NORMAL.getDefaultPreviewBg();

    }

    /**
     * @return the ratio
     */
    public PreviewRatio getPreviewRatio() {
        // Same rule: a missing or unknown name gives PreviewRatio.DEFAULT, and only the unknown
        // case is logged.
        String presetRatio = prefs.getString(KEY_PREVIEW_RATIO, null);
        if (presetRatio != null) {
            try {
                return PreviewRatio.valueOf(presetRatio);
            } catch (IllegalArgumentException e) {
                KLog.warn(TAG, "Unable to convert pref to PreviewRatio", e);
            }
        }
        return PreviewRatio.DEFAULT;
    }

    /**
     * Throws ClassCastException if the key holds a non-string value, as SharedPreferences does for
     * mismatched types.
     */
    public String getString(String key, String fallback) {
        return prefs.getString(key, fallback);
    }

    /**
     * Stores a string pref
     *
     * @param key   the key
     * @param value the value
     */
    public void setString(@NonNull String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * @return the theme style resource
     */
    @StyleRes
    public int getThemeResId() {
        return isDarkTheme() ? R.style.AppTheme_Dark : R.style.AppTheme_Light;
    }

    /**
     * @return true if dark theme
     */
    public boolean isDarkTheme() {
        String theme = prefs.getString(KEY_THEME, null);
        return StringUtils.equalsIgnoreCase(theme, "dark");
    }

    /**
     * @return true if dense presets list
     */
    public boolean isDenseList() {
        return prefs.getBoolean(KEY_DENSE_PRESET_LIST, false);
    }

    public boolean isPreviewRotate() {
        return prefs.getBoolean(KEY_PREVIEW_ROTATE, false);
    }

    /**
     * @return true if ambient preview
     */
    public boolean isPreviewAmbient() {
        return prefs.getBoolean(KEY_PREVIEW_AMBIENT, false);
    }

    /**
     * @return true if auto zoom to fit is set
     */
    public boolean isPreviewAutoZoom() {
        return prefs.getBoolean(KEY_PREVIEW_AUTO_ZOOM, false);
    }

    /**
     * @return true if set to preview in circle mask
     */
    public boolean isPreviewCircleMask() {
        // The default comes from the build environment rather than a fixed false.
        return prefs.getBoolean(KEY_PREVIEW_CIRCLE_MASK, BuildEnv.isRoundPreviewDefault());
    }

    /**
     * @return true if gyro pan is set
     */
    public boolean isPreviewGyro() {
        return prefs.getBoolean(KEY_PREVIEW_GYRO, false);
    }

    /**
     * @return true if set to hide unselected layer
     */
    public boolean isPreviewHideUnselected() {
        return prefs.getBoolean(KEY_PREVIEW_HIDE_UNSELECTED, false);
    }

    /**
     * @return true if editor is locked
     */
    public boolean isPreviewLock() {
        return prefs.getBoolean(KEY_PREVIEW_LOCK, false);
    }

    /**
     * @return true if visualizer fake is enabled for preview
     */
    public boolean isPreviewVisualizer() {
        return prefs.getBoolean(KEY_PREVIEW_VISUALIZER, false);
    }

    /**
     * Stores the last selected tab of the preset loader
     */
    public void setLastLoadPresetTab(int decorationType) {
        prefs.edit().putInt(KEY_LAST_LOAD_PRESET_TAB, decorationType).apply();
    }

    /**
     * @return true if the current environment has a transparent bg
     */
    public boolean isTransparentBg() {
        // Derived from the environment type, not from stored prefs, so there is no matching
        // setter.
        return KAppUtils.getEnvType().hasTransparentBg();
    }

    public void setPreviewAmbient(boolean isAmbientPreview) {
        prefs.edit().putBoolean(KEY_PREVIEW_AMBIENT, isAmbientPreview).apply();
    }

    /**
     * Sets the use of background
     */
    public void setPreviewBg(String value) {
        // The value should be a PreviewBg constant name. Anything else is stored as is and then
        // ignored by getPreviewBg.
        prefs.edit().putString(KEY_PREVIEW_BG, value).apply();
    }

    public void setPreviewRotate(boolean rotate) {
        prefs.edit().putBoolean(KEY_PREVIEW_ROTATE, rotate).apply();
    }

    /**
     * Sets the preview ratio
     */
    public void setPreviewRatio(String value) {
        // Likewise, this must be a PreviewRatio constant name to be read back.
        prefs.edit().putString(KEY_PREVIEW_RATIO, value).apply();
    }

    public void setPreviewAutoZoom(boolean autoZoom) {
        prefs.edit().putBoolean(KEY_PREVIEW_AUTO_ZOOM, autoZoom).apply();
    }

    /**
     * Set the preview to circle mask
     */
    public void setPreviewCircleMask(boolean isCircleMask) {
        prefs.edit().putBoolean(KEY_PREVIEW_CIRCLE_MASK, isCircleMask).apply();
    }

    /**
     * Set the preview gyro pan
     */
    public void setPreviewGyro(boolean isPreviewGyro) {
        prefs.edit().putBoolean(KEY_PREVIEW_GYRO, isPreviewGyro).apply();
    }

    /**
     * Set the preview to hide unselected
     */
    public void setPreviewHideUnselected(boolean hideUnselected) {
        prefs.edit().putBoolean(KEY_PREVIEW_HIDE_UNSELECTED, hideUnselected).apply();
    }


    /**
     * Sets the value of preview locking
     */
    public void setPreviewLock(boolean lock) {
        prefs.edit().putBoolean(KEY_PREVIEW_LOCK, lock).apply();
    }

    /**
     * Sets the value of visualizer preview
     */
    public void setPreviewVisualizer(boolean visualizer) {
        prefs.edit().putBoolean(KEY_PREVIEW_VISUALIZER, visualizer).apply();
    }

    /**
     * Sets whether dark theme is used
     */
    public void setDarkTheme(boolean darkTheme) {
        // The theme is stored as the text "dark" or "light", not as a boolean.
        prefs.edit().putString(KEY_THEME, darkTheme ? "dark" : "light").apply();
    }

    /**
     * Sets the dense preset list
     */
    public void setDenseList(boolean denselist) {
        prefs.edit().putBoolean(KEY_DENSE_PRESET_LIST, denselist).apply();
    }

    /**
     * Stores the drawer shown
     */
    public void setDrawerShown(boolean drawerShow) {
        prefs.edit().putBoolean(KEY_DRAWER_SHOWN, drawerShow).apply();
    }

    /**
     * Store the font sample text
     */
    public void setFontSampleText(String sampleFontText) {
        prefs.edit().putString(KEY_FONT_SAMPLE_TEXT, sampleFontText).apply();
    }

    public int getLastChangelogShown() {
        // Returns 0 when no changelog has been recorded.
        return prefs.getInt(KEY_LAST_CHANGELOG_SHOWN, 0);
    }

    public void setLastChangelogShown(int version) {
        prefs.edit().putInt(KEY_LAST_CHANGELOG_SHOWN, version).apply();
    }

    public void setUnreadPluginWarnShown(boolean shown) {
        prefs.edit().putBoolean(KEY_UNREAD_PLUGIN_WARN_SHOWN, shown).apply();
    }

    /**
     * The warning shows until setUnreadPluginWarnShown(true) is called; a missing key counts as
     * not shown.
     */
    public boolean shouldShowPluginWarn() {
        return prefs.getBoolean(KEY_UNREAD_PLUGIN_WARN_SHOWN, false) == false;
    }


    /**
     * Stored through setString as text, so it must be read with getString and parsed, never with
     * getInt.
     */
    public void setFormulaEditorOptions(int options) {
        setString(KEY_FORMULA_EDITOR_OPTIONS, String.valueOf(options));
    }

    public @NonNull EditorOptions getFormulaEditorOptions() {
        int options;
        try {
            // Missing or non-numeric text yields 0 options.
            options = Integer.parseInt(getString(KEY_FORMULA_EDITOR_OPTIONS, "0"));
        } catch (Exception e) {
            options = 0;
        }
        return new EditorOptions(options);
    }
}
