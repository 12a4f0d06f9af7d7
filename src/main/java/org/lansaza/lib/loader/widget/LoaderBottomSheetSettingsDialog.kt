/*
 * Builds a bottom-sheet menu for the loader list screen, with optional rows chosen by which
 * constructor arguments are non-null. A null flag or style leaves its row out, while a value sets
 * the switch state or the subtitle. Settings and support entries come after a separator and are
 * added in every case. A click on any row passes that row's action id to onClickAction, and the
 * sheet closes only when the callback returns true.
 */
package org.lansaza.lib.loader.widget

import android.annotation.SuppressLint
import android.view.LayoutInflater
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.lansaza.app.LoaderListActivity
import org.lansaza.app.loader.R
import org.lansaza.lib.options.PreviewBGStyle
import org.lansaza.lib.widget.BottomSheetMenu

@SuppressLint("InflateParams")
class LoaderBottomSheetSettingsDialog(
    activity: LoaderListActivity,
    hasCompactView: Boolean?,
    previewBGStyle: PreviewBGStyle?,
    hasDiscoverSection: Boolean? = null,
    private val onClickAction: (Int) -> Boolean,
) : BottomSheetDialog(activity) {

    init {
        // Inflated with a null parent, which the InflateParams suppression allows, and attached to
        // the dialog through setContentView once every row is added.
        val view = LayoutInflater.from(activity).inflate(R.layout.k_loader_bottomsheet, null) as BottomSheetMenu
        view.setShowHeader(false)
        view.setOnItemClickListener {
            // A false return leaves the sheet open, so the caller decides for each action whether
            // the click ends the menu.
            val consumed = onClickAction(it.actionId)
            if (consumed) {
                dismiss()
            }
        }

        // Add a compact layout option if needed
        if (hasCompactView != null) {
            // Rows appear in the order of the addItem calls, and the switch starts at the value
            // passed in.
            view.addItem(BottomSheetMenu.BottomSheetMenuItemSwitch(
                iconId = R.drawable.ic_grid_compact,
                titleResId = R.string.loader_settings_compact_view,
                actionId = R.id.action_compact_view,
                value = hasCompactView
            ))
        }

        // Add a hide/show packs section
        if (hasDiscoverSection != null) {
            view.addItem(BottomSheetMenu.BottomSheetMenuItemSwitch(
                iconId = R.drawable.ic_discover_new,
                titleResId = R.string.loader_section_packs_featured,
                actionId = R.id.action_hide_show_discover,
                value = hasDiscoverSection
            ))
        }

        // Add a background preview option
        if (previewBGStyle != null) {
            // The subtitle is the current style's label, read once here, so it does not change
            // while the sheet stays open.
            view.addItem(
                BottomSheetMenu.BottomSheetMenuItemEntry(
                iconId = R.drawable.ic_texture,
                titleResId = R.string.dialog_widget_bg,
                subtitle = previewBGStyle.label(activity),
                actionId = R.id.action_preview_background,
            )
            )
        }

        // Separates the screen-specific options above it from the two entries that are added in
        // every case.
        view.addItem(BottomSheetMenu.BottomSheetMenuItemSeparator())

        // Settings menu item
        view.addItem(BottomSheetMenu.BottomSheetMenuItemEntry(
            iconId = R.drawable.ic_settings,
            titleResId = R.string.settings_app,
            actionId = R.id.action_settings
        ))
        // Support menu item
        view.addItem(BottomSheetMenu.BottomSheetMenuItemEntry(
            iconId = R.drawable.ic_help,
            titleResId = R.string.support,
            actionId = R.id.action_support
        ))

        setContentView(view)
    }
}
