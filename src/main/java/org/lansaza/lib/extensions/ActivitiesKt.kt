/*
 * Activity, context and fragment helpers for theme colours, keyboard visibility, flat Material
 * buttons and in-app launches for a result. Each one works on the receiver alone and keeps no
 * state beyond the keyboard observer's captured flag.
 */
package org.lansaza.lib.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import androidx.annotation.AttrRes
import com.google.android.material.button.MaterialButton

/**
 * The colour a theme attribute of this context holds.
 */
fun Context.contextColor(@AttrRes attr: Int): Int = getThemeColor(attr)

/**
 * Reports each change of the soft keyboard: shown when the window's visible frame leaves more
 * than a quarter of the screen uncovered.
 */
fun Activity.observeKeyboardVisibility(listener: (Boolean) -> Unit) {
    val root = window.decorView
    // Null until the first layout pass, so that first pass always reports, whether the keyboard is
    // shown or hidden.
    var visible: Boolean? = null
    // The listener is never removed, so it keeps firing for as long as the decor view lives.
    root.viewTreeObserver.addOnGlobalLayoutListener {
        val frame = Rect()
        root.getWindowVisibleDisplayFrame(frame)
        // For example, a root 2000 px high with the frame bottom at 1200 leaves 800 px covered,
        // which is more than 500, so the keyboard counts as shown. A zero height, before layout,
        // counts as hidden.
        val shown = root.height > 0 && root.height - frame.bottom > root.height / 4
        if (shown != visible) {
            visible = shown
            listener(shown)
        }
    }
}

/**
 * A flat button: no background, no shadow, no insets, so a row of them reads as one bar.
 */
fun applyButtonStyle(button: MaterialButton) {
    button.setBackgroundColor(Color.TRANSPARENT)
    button.elevation = 0f
    // Without the state list animator, Material cannot raise the button on press, which would undo
    // the zero elevation.
    button.stateListAnimator = null
    button.insetTop = 0
    button.insetBottom = 0
    button.minWidth = 0
    button.textAlignment = View.TEXT_ALIGNMENT_CENTER
}

/**
 * Starts this app's screen for the action, with the extras the caller puts on its intent; the
 * fragment's onActivityResult gets its result under requestCode.
 */
fun androidx.fragment.app.Fragment.launchForResult(action: String, requestCode: Int, configure: (Intent) -> Unit) {
    // setPackage keeps the action from matching any other app's activities.
    startActivityForResult(Intent(action).setPackage(requireContext().packageName).also(configure), requestCode)
}
