/*
 * Describes each environment with three fixed strings (a preset extension, an export folder and a
 * default background color) and derives every other trait from the constant itself. The service
 * environments, WALLPAPER, LOCKSCREEN and WATCHFACE, share faster updates, animations, touch types
 * and queued loads. WIDGET and KOMPONENT share transparency and a variable size, and WALLPAPER
 * alone has OpenGL, tiling and a lower module cap.
 */
package org.lansaza.lib;

/**
 * Environment the engine runs in. KAppUtils.init picks it from the package name; KOMPONENT and
 * NOTIFICATION are the environments of embedded komponents and of notification presets.
 */
public enum KEnvType {
    /**
     * The alpha byte comes first in these colors, so UNKNOWN, LOCKSCREEN, WALLPAPER and WATCHFACE
     * start opaque black, WIDGET and KOMPONENT fully transparent, and NOTIFICATION opaque white.
     */
    UNKNOWN("json", "presets", "#FF000000"),
    WIDGET("kwgt", "widgets", "#00000000"),
    LOCKSCREEN("klck", "lockscreens", "#FF000000"),
    WALLPAPER("klwp", "wallpapers", "#FF000000"),
    WATCHFACE("kwch", "watchfaces", "#FF000000"),
    KOMPONENT("komp", "komponents", "#00000000"),
    NOTIFICATION("knot", "notifications", "#FFFFFFFF");

    private final String extension;
    private final String folder;
    private final String defaultPresetBgColor;

    KEnvType(String extension, String folder, String defaultPresetBgColor) {
        this.extension = extension;
        this.folder = folder;
        this.defaultPresetBgColor = defaultPresetBgColor;
    }

    /**
     * @return preset file extension, without the dot (archives are named "name.ext.zip")
     */
    public String getExtension() {
        return extension;
    }

    /**
     * @return folder presets of this environment are exported to
     */
    public String getFolder() {
        return folder;
    }

    /**
     * @return background color of a new preset, as "#AARRGGBB"
     */
    public String getDefaultPresetBgColor() {
        return defaultPresetBgColor;
    }

    /**
     * @return name of the featured remote config of this environment
     */
    public String getFeaturedConfigName() {
        // For WIDGET this gives featured_kwgt.
        return "featured_" + extension;
    }

    /**
     * @return true if the engine draws from a long running service (live wallpaper, lock screen,
     * watch face) rather than into remote views
     */
    public boolean isService() {
        return this == WALLPAPER || this == LOCKSCREEN || this == WATCHFACE;
    }

    /**
     * @return min time between two refreshes posted by the service receiver, in ms
     */
    public int getServiceUpdateInterval() {
        // Services may refresh twice as often as the others: up to two refreshes a second instead
        // of one.
        return isService() ? 500 : 1000;
    }

    public boolean hasAnimations() {
        return isService();
    }

    public boolean hasTouchTypes() {
        return isService();
    }

    public boolean hasAutoSave() {
        // Only the four app environments save automatically; UNKNOWN, embedded komponents and
        // notifications do not.
        return this != UNKNOWN && this != KOMPONENT && this != NOTIFICATION;
    }

    /**
     * @return true if the whole preset is drawn into one bitmap
     */
    public boolean hasUniqueBitmap() {
        return this == WIDGET || this == NOTIFICATION;
    }

    public boolean hasTransparentBg() {
        return this == WIDGET || this == KOMPONENT;
    }

    /**
     * @return true if the preset size is not the screen size
     */
    public boolean hasVariableScreenSize() {
        return this == WIDGET || this == KOMPONENT;
    }

    public boolean hasOpenGLBackend() {
        return this == WALLPAPER;
    }

    public boolean hasTiling() {
        return this == WALLPAPER;
    }

    public boolean hasRootTouch() {
        // Every environment except WALLPAPER takes touches on the root.
        return this != WALLPAPER;
    }

    public boolean hasRootVisibility() {
        return this == WALLPAPER || this == WIDGET;
    }

    public boolean hasRootPadding() {
        return this == WIDGET;
    }

    /**
     * @return max number of modules in the root layer
     */
    public int maxRootModules() {
        // WALLPAPER, the only OpenGL environment, is capped at 100 root modules; all the others
        // allow 250.
        return hasOpenGLBackend() ? 100 : 250;
    }

    /**
     * @return true if launchers delay activity starts by 5 seconds after "home" unless reset
     */
    public boolean requires5SecsResetOnLauncher() {
        return this == WALLPAPER;
    }

    /**
     * Services draw a live preset and must not wait on a download: their requests queue. Without
     * a live context the request loads on the calling thread.
     */
    public org.lansaza.lib.content.request.LoadStrategy getDefaultLoadStrategy(KContext context) {
        // WALLPAPER with a context queues its loads, WALLPAPER without one does not, and WIDGET
        // never queues with or without a context.
        return context != null && isService()
                ? org.lansaza.lib.content.request.LoadStrategy.ALWAYS_QUEUE
                : org.lansaza.lib.content.request.LoadStrategy.NEVER_QUEUE;
    }
}
