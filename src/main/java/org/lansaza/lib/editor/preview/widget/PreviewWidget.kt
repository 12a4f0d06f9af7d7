package org.lansaza.lib.editor.preview.widget

import android.view.ViewGroup
import androidx.compose.ui.graphics.painter.Painter

/**
 * The preview that a screen shows in [parent]: the image size when one is set, the view zoomed
 * and what draws it; a new [lastRefresh] asks for a redraw.
 */
data class PreviewWidget(
    val parent: ViewGroup?,
    val zoomedViewId: Int?,
    val imageWidth: Int?,
    val imageHeight: Int?,
    val onDrawPreview: () -> Painter,
    val lastRefresh: Long = 0,
)
