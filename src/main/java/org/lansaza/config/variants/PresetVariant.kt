/*
 * Lists the preset kinds and derives from each its file extension, folder, preset file and
 * thumbnail names, provider action and stored config name, mostly from the lowercase constant
 * name. The companion resolves a variant from a name, an extension or an archive path, falling
 * back to the build's default variant. Renaming a constant therefore changes every folder and file
 * name derived from it.
 */
package org.lansaza.config.variants

import androidx.annotation.StringRes
import java.util.regex.Pattern
import org.lansaza.config.BuildEnv
import org.lansaza.config.R

/**
 * The kinds of preset the engine draws. Each has its archive extension ("k" and three letters,
 * the form KFile's archive pattern reads), the name of the preset file inside an archive and the
 * public folder its archives are kept in.
 */
enum class PresetVariant(
    val extension: String,
    @StringRes private val labelRes: Int,
    val supportsScaling: Boolean
) {
    /**
     * The arguments are the archive extension, the label string resource and whether the variant
     * supports scaling.
     */
    lockscreen("klsc", R.string.preset_variant_lockscreen_name, true),
    wallpaper("kwlp", R.string.preset_variant_wallpaper_name, true),
    widget("kwdg", R.string.preset_variant_widget_name, false),
    watchface("kwfc", R.string.preset_variant_watchface_name, true),
    notification("kntf", R.string.preset_variant_notification_name, false),
    komponent("kmpn", R.string.preset_variant_komponent_name, false);

    val variantName: String
        get() = name

    val presetExtension: String
        get() = extension

    val fileExtension: String
        get() = extension

    /**
     * Example: widget gives ".kwdg".
     */
    fun fileSuffix(): String = ".$extension"

    @StringRes
    fun labelRes(): Int = labelRes

    /**
     * A komponent is stored as its own file, so an archive can carry both a preset and komponents.
     */
    val presetFileName: String
        get() = if (this == komponent) "komponent.json" else "preset.json"

    val archiveEntryName: String
        get() = presetFileName

    val portraitThumbFileName: String
        get() = "${name}_thumb_portrait.jpg"

    val landscapeThumbFileName: String
        get() = "${name}_thumb_landscape.jpg"

    /**
     * The plural of the constant name, for example "widgets" or "komponents".
     */
    val folder: String
        get() = "${name}s"

    val presetFolder: String
        get() = folder

    /**
     * The intent action that the content provider of a preset pack app answers for this
     * variant's presets.
     */
    val presetProviderIntentFilter: String
        get() = "org.lansaza.intent.action.PRESETS_${name.uppercase()}"

    /**
     * The remote config value that lists this variant's featured packs.
     */
    val featuredConfigName: String
        get() = "featured_$extension"

    /**
     * Name of the stored config of space [id], e.g. "widget_12.json".
     */
    fun getConfigName(id: Int): String = "${name}_$id.json"

    companion object {
        /**
         * Group 1 is "k" and any three characters, optionally followed by ".zip" and then a path
         * inside the archive. Example: "clock.kwdg.zip/preset.json" gives "kwdg".
         */
        private val ARCHIVE_PATTERN = Pattern.compile(".*\\.(k...)(\\.zip)?(/.*)?")

        /**
         * BuildEnv decides which variant is the default.
         */
        @JvmStatic
        fun getDefault(): PresetVariant = BuildEnv.defaultVariant

        @JvmStatic
        fun defaultVariant(): PresetVariant = getDefault()

        @JvmStatic
        fun primaryVariant(): PresetVariant = getDefault()

        @JvmStatic
        fun secondaryVariant(): PresetVariant = komponent

        @JvmStatic
        fun komponent(): PresetVariant = komponent

        /**
         * @return the variant of the given name or extension, null for none
         */
        @JvmStatic
        fun parse(value: String): PresetVariant? =
            values().firstOrNull { it.name.equals(value, true) || it.extension.equals(value, true) }

        /**
         * The variant of an archive from its extension ("clock.kwdg.zip", or a path or uri inside
         * it); the build's default variant when the name has none.
         */
        @JvmStatic
        fun fromArchive(archive: String?): PresetVariant {
            // A null archive becomes the empty string, which does not match, so it gets the
            // default.
            val matcher = ARCHIVE_PATTERN.matcher(archive ?: "")
            // Group 1 is not optional in the pattern, so it is set whenever matches() succeeds. An
            // unknown extension such as "kabc" parses to null and also gives the default.
            return (if (matcher.matches()) parse(matcher.group(1)!!) else null) ?: getDefault()
        }

        /**
         * fromArchiveName, fromArchivePath and fromUri all run the same pattern on the string as
         * given.
         */
        @JvmStatic
        fun fromArchiveName(archive: String?): PresetVariant = fromArchive(archive)

        @JvmStatic
        fun fromArchivePath(archive: String?): PresetVariant = fromArchive(archive)

        @JvmStatic
        fun fromUri(uri: String?): PresetVariant = fromArchive(uri)
    }
}
