/*
 * Enum that picks preset defaults and capabilities by style. NOTIFICATION returns hard-coded
 * answers or the NOTIFICATION environment's values. NORMAL asks KAppUtils.getEnvType() at each
 * call, so its results follow whichever environment is current. KOMPONENT matches NORMAL
 * everywhere except the export extension and export folder, which come from the KOMPONENT
 * environment.
 */
package org.lansaza.lib.render

import org.lansaza.lib.KAppUtils
import org.lansaza.lib.KEnvType
import org.lansaza.lib.options.PreviewBg

@Suppress("DEPRECATION")
@Deprecated("Should be moved to PresetVariant!")
enum class PresetStyle {
    NORMAL,
    KOMPONENT,
    NOTIFICATION;

    /**
     * NOTIFICATION always uses fixed values; the other styles defer to the current
     * KAppUtils.getEnvType().
     */
    internal val isNotification: Boolean
        get() = this == NOTIFICATION

    val defaultBgColor: String
        get() = if (isNotification) KEnvType.NOTIFICATION.defaultPresetBgColor else KAppUtils.getEnvType().defaultPresetBgColor

    /**
     * These module colours are fixed literals for every style, not taken from any environment.
     * NORMAL and KOMPONENT both get the second value.
     */
    val defaultModuleBgColor: String
        get() = if (isNotification) "#FF666666" else "#FFAAAAAA"

    val defaultModuleTextColor: String
        get() = if (isNotification) "#FF000000" else "#FFFFFFFF"

    val defaultPreviewBg: PreviewBg
        get() = if (isNotification) PreviewBg.WHITE else PreviewBg.DK_GRAY

    /**
     * KOMPONENT gets a fixed environment only here and in exportFolder, unlike the general rule in
     * the comment above.
     */
    val exportExtension: String
        get() = when (this) {
            NOTIFICATION -> KEnvType.NOTIFICATION.extension
            KOMPONENT -> KEnvType.KOMPONENT.extension
            else -> KAppUtils.getEnvType().extension
        }

    val exportFolder: String
        get() = when (this) {
            NOTIFICATION -> KEnvType.NOTIFICATION.folder
            KOMPONENT -> KEnvType.KOMPONENT.folder
            else -> KAppUtils.getEnvType().folder
        }

    /**
     * The four capability checks use the same pattern: NOTIFICATION has a fixed answer, and the
     * other styles ask the current environment.
     */
    fun hasOpenGLBackend(): Boolean =
        if (isNotification) false else KAppUtils.getEnvType().hasOpenGLBackend()

    fun hasRootTouch(): Boolean =
        if (isNotification) true else KAppUtils.getEnvType().hasRootTouch()

    fun hasRootVisibility(): Boolean =
        if (isNotification) false else KAppUtils.getEnvType().hasRootVisibility()

    fun hasTransparentBg(): Boolean =
        if (isNotification) true else KAppUtils.getEnvType().hasTransparentBg()

}
