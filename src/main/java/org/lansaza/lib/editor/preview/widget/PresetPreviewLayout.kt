/*
 * Lays out children like a FrameLayout but, while isScaling is on, draws the child with the
 * preset_editor_preview_frame id scaled to this layout's width. Each child is drawn between save
 * and restore, so the scale affects only that child.
 */
package org.lansaza.lib.editor.preview.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import kotlin.jvm.JvmOverloads

class PresetPreviewLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    private var scaling = false

    open fun setup() {}

    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        canvas.save()
        when (child.id) {
            org.lansaza.lockscreen.R.id.preset_editor_preview_frame -> scaleChild(canvas, child)
        }
        val result = super.drawChild(canvas, child, drawingTime)
        canvas.restore()
        return result
    }

    // Scales the child around the center so that its width matches this layout
    private fun scaleChild(canvas: Canvas, child: View) {
        if (scaling) {
            // For a child 540 pixels wide in a layout 1080 pixels wide, scale is 2.0, pivoted at
            // the layout's center.
            val scale = 1.0f / child.width * width
            canvas.scale(scale, scale, width / 2.0f, height / 2.0f)
        }
    }

    var isScaling: Boolean
        get() = scaling
        set(scaling) {
            this.scaling = scaling
            // Redraws so that the new setting shows at once.
            invalidate()
        }

}
