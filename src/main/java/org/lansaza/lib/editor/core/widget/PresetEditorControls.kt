/*
 * Hosts one swappable control layout inside a FrameLayout: showMode inflates the basic, advanced
 * or dialog layout, and switchContent installs it as a transition Scene that replaces whatever was
 * shown before. For each inflated layout, every direct child of its controls container is passed
 * to onChildBound. Children that are clickable and enabled are also routed to onControlClicked,
 * which handles highlighting and the options panel locally and forwards other ids to
 * onControlClick. Advanced mode also builds one button per entry in tabs, so tabs must be set
 * before that mode is shown.
 */
package org.lansaza.lib.editor.core.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.transition.AutoTransition
import androidx.transition.Fade
import androidx.transition.Scene
import androidx.transition.TransitionManager
import com.google.android.material.button.MaterialButton
import org.lansaza.lib.extensions.animateVisibility
import org.lansaza.lib.extensions.getThemeColor

/**
 * Control bar of the preset editor, switching between the basic, advanced and dialog layouts
 */
class
PresetEditorControls @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {
    // switchContent uses this 200 ms transition when animate is false and the zero-length fade
    // below when animate is true.
    private val basicTransition = AutoTransition().setDuration(200)
    private val fadeTransition = Fade().setDuration(0)
    // Receives every tab button click and every container click not consumed by onControlClicked,
    // including items and properties clicks, which are also highlighted.
    var onControlClick: ((Int) -> Unit)? = null
    // Called per direct container child right after inflation, before its click listener is set;
    // tab buttons added later in advanced mode are not passed here.
    var onChildBound: ((view: View) -> Unit)? = null

    // Read only while advanced mode is being built, so a change shows up on the next showMode
    // call.
    var tabs: List<ControlTab>? = null

    var mode: PresetEditorControlsMode = PresetEditorControlsMode.BASIC
        private set

    @IdRes
    private var selectedControlId: Int = org.lansaza.lockscreen.R.id.editor_controls_items

    private val advancedTabSelectedColor by lazy {
        context.getThemeColor(org.lansaza.lockscreen.R.attr.kColorHighEmphasis)
    }

    private val advancedTabUnselectedColor by lazy {
        context.getThemeColor(org.lansaza.lockscreen.R.attr.kColorLowEmphasis)
    }

    init {
        // Only in the layout editor preview is content shown at construction; at runtime the view
        // stays empty until showMode is called.
        if (isInEditMode) {
            showMode(PresetEditorControlsMode.ADVANCED, true)
        }
    }

    // Inflating with a null root drops the XML root's layout params, and the final cast throws if
    // the layout's root is not a ViewGroup.
    private fun inflateControls(@LayoutRes layout: Int): ViewGroup {
        val layoutInflater = LayoutInflater.from(context)
        return layoutInflater.inflate(layout, null).apply {
            (this as? ViewGroup)?.findViewById<ViewGroup>(org.lansaza.lockscreen.R.id.editor_controls_container)?.run {
                (0 until childCount).forEach { pos ->
                    this.getChildAt(pos)?.let { view ->
                        onChildBound?.invoke(view)
                        // Only direct children of the container are wired, and disabled or
                        // non-clickable ones get no listener here.
                        if (view.isClickable && view.isEnabled) {
                            view.setOnClickListener {
                                onControlClicked(view.id)
                            }
                        }
                    }
                }
            }
        } as ViewGroup
    }

    // handled stays false for the items and properties ids, so those clicks are both highlighted
    // and forwarded; the two options ids are consumed and never forwarded.
    private fun onControlClicked(@IdRes id: Int) {
        var handled = false
        when (id) {
            org.lansaza.lockscreen.R.id.editor_controls_items, org.lansaza.lockscreen.R.id.editor_controls_properties -> {
                highlightSelected(id)
            }

            org.lansaza.lockscreen.R.id.editor_controls_expand_options -> {
                // Swaps in the options layout without changing mode, so mode keeps its previous
                // value while the options are shown.
                switchContent(
                    inflateControls(org.lansaza.lockscreen.R.layout.k_preset_editor_controls_options),
                    false
                )
                handled = true
            }

            org.lansaza.lockscreen.R.id.editor_controls_close_options -> {
                // Rebuilds advanced mode with default arguments, so the new-item button is hidden
                // and no tab is drawn as active.
                showMode(PresetEditorControlsMode.ADVANCED)
                handled = true
            }
        }
        if (!handled) {
            onControlClick?.invoke(id)
        }
    }

    // With no layout given it searches this view, which holds the content installed by
    // switchContent; container TextViews whose id matches get the selected colour, all others the
    // unselected one.
    private fun highlightSelected(@IdRes id: Int, layout: ViewGroup? = null) {
        selectedControlId = id
        (layout ?: this).findViewById<ViewGroup>(org.lansaza.lockscreen.R.id.editor_controls_container)?.run {
            (0 until childCount).forEach { pos ->
                (this.getChildAt(pos) as? TextView)?.apply {
                    setTextColor(if (this.id == id) advancedTabSelectedColor else advancedTabUnselectedColor)
                }
            }
        }
    }

    fun showMode(
        newMode: PresetEditorControlsMode,
        animate: Boolean = false,
        newItemVisible: Boolean = false,
        selectedTabId: Int? = null,
        dialogTitle: String? = null
    ) {
        // Set before inflation, so mode already holds newMode while onChildBound runs for the new
        // children.
        mode = newMode
        val newLayout = when (newMode) {
            PresetEditorControlsMode.BASIC -> {
                inflateControls(org.lansaza.lockscreen.R.layout.k_preset_editor_controls_basic)
            }

            PresetEditorControlsMode.ADVANCED -> {
                inflateControls(org.lansaza.lockscreen.R.layout.k_preset_editor_controls_advanced).also {
                    it.findViewById<MaterialButton>(org.lansaza.lockscreen.R.id.editor_controls_new_item)
                        .animateVisibility(newItemVisible)
                    val layout = it.findViewById<LinearLayout>(org.lansaza.lockscreen.R.id.editor_controls_actions)
                        .also(LinearLayout::removeAllViews)
                    val layoutInflater = LayoutInflater.from(layout.context)
                    tabs?.forEach { tab ->
                        val view = layoutInflater.inflate(
                            if (selectedTabId != null && tab.id == selectedTabId) {
                                org.lansaza.lockscreen.R.layout.k_preset_editor_controls_advanced_action_active
                            } else {
                                org.lansaza.lockscreen.R.layout.k_preset_editor_controls_advanced_action_passive
                            },
                            null
                        )
                        (view as MaterialButton).also {
                            // The tab id becomes the view id, and the click goes straight to
                            // onControlClick, bypassing onControlClicked, so tabs are never
                            // recoloured by highlightSelected.
                            it.id = tab.id
                            it.setText(tab.textRes)
                            it.setIconResource(tab.iconRes)
                            it.setOnClickListener {
                                onControlClick?.invoke(tab.id)
                            }
                            // The selected tab gets weight 0 and keeps its wrapped size, while the
                            // others get weight 1; with three tabs and one selected, the other two
                            // split the leftover space equally.
                            layout.addView(
                                it, LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    if (selectedTabId != null && tab.id == selectedTabId) 0f else 1.0f
                                )
                            )
                        }
                    }
                }
            }

            PresetEditorControlsMode.DIALOG -> {
                inflateControls(org.lansaza.lockscreen.R.layout.k_preset_editor_controls_dialog).also {
                    // A null dialogTitle leaves the title empty.
                    it.findViewById<TextView>(org.lansaza.lockscreen.R.id.editor_controls_dialog_title).text = dialogTitle
                }
            }
        }
        switchContent(newLayout, animate)
    }

    private fun switchContent(view: View, animate: Boolean) {
        // TransitionManager.go removes this view's current children and adds the new layout, so
        // each call replaces the whole content.
        val changeBounds = Scene(this, view)
        TransitionManager.go(changeBounds, if (animate) fadeTransition else basicTransition)
    }

    data class ControlTab(val id: Int, @StringRes val textRes: Int, @DrawableRes val iconRes: Int)

}
