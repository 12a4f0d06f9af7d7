/*
 * The view model publishes one immutable state, and the activity reads exportMode, dialog and
 * errors from it; a change makes a new copy. The derived values are computed from the constructor
 * values of each copy; scale, for example, is the render state's width over its height, 1080 by
 * 1920 giving 0.5625, and falls back to 1 when there is no module or the height is not positive.
 */
package org.lansaza.lib.editor.presetexport.ui

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.annotation.DrawableRes
import errors.ErrorMessage
import org.lansaza.api.preset.PresetInfo
import org.lansaza.config.variants.PresetVariant
import org.lansaza.feature.auth.AuthUser
import org.lansaza.lib.editor.preview.widget.PreviewWidget
import org.lansaza.lib.extensions.normalizeString
import org.lansaza.lib.render.LayerModule
import org.lansaza.lib.render.RenderModule
import org.lansaza.lib.utils.FileHelper

/**
 * What the export screen shows: the module exported, the info it is exported with, the mode, the
 * image size, the open dialog and the errors not yet dismissed.
 */
data class PresetExportUiState(
    val isPremium: Boolean = false,
    val available: Boolean = true,
    val readOnly: Boolean = false,
    val module: LayerModule? = null,
    val presetInfo: PresetInfo = PresetInfo(),
    val presetVariant: PresetVariant = PresetVariant.getDefault(),
    val exportMode: ExportMode = ExportMode.PRESET,
    val imageOptions: ImageOptions = ImageOptions(),
    val user: AuthUser? = null,
    @DrawableRes val iconRes: Int = 0,
    val preview: PreviewWidget? = null,
    val dialog: PresetExportDialog? = null,
    val errors: List<ErrorMessage> = emptyList(),
) {
    /**
     * Body properties like this one are left out of equals, hashCode and copy; copy recomputes
     * them.
     */
    val preset: LayerModule? = module

    /**
     * A preset is exported only under a title.
     */
    val isReady: Boolean = presetInfo.name.isNotBlank()

    /**
     * The file name in the variant's folder, made from the title as the loader lists it.
     */
    val presetName: String = FileHelper.cleanFileName(presetInfo.name.normalizeString(), presetVariant.extension)

    /**
     * Mirrors of imageOptions, so readers need not reach into it.
     */
    val imageWidth: Int = imageOptions.width
    val imageHeight: Int = imageOptions.height

    /**
     * The module's width to height, which a fixed image size keeps.
     */
    val scale: Float = module?.renderState
        ?.takeIf { it.heightValue > 0 }
        ?.let { it.widthValue.toFloat() / it.heightValue }
        ?: 1f
}

/**
 * A default of 1080 by 1920 pixels, with fixed off.
 */
data class ImageOptions(
    val width: Int = 1080,
    val height: Int = 1920,
    val fixed: Boolean = false,
)

enum class ExportMode {
    PRESET,
    IMAGE,
}

sealed class PresetExportDialog {
    /**
     * Progress carries no data; while it is set the activity disables the export button.
     */
    object Progress : PresetExportDialog()

    /**
     * Asks whether the existing file [uri] is replaced by the export in [mode].
     */
    data class Overwrite(val uri: Uri, val mode: ExportMode) : PresetExportDialog()
}

sealed class PresetExportEvent {
    /**
     * None carries nothing; the activity ignores it.
     */
    object None : PresetExportEvent()
    object NoPreset : PresetExportEvent()
    object Finished : PresetExportEvent()
    data class ShareImage(val intent: Intent) : PresetExportEvent()
}

/**
 * The module drawn into a bitmap of at most [width] by [height] pixels.
 */
internal fun RenderModule.createBitmap(width: Int, height: Int): Bitmap =
    createBitmap(width.toFloat(), height.toFloat())
