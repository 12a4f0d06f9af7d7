package org.lansaza.lib.editor.core.widget

import android.annotation.SuppressLint
import android.view.LayoutInflater
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.lansaza.lib.editor.EditorActivity
import org.lansaza.app.res.AppResources
import org.lansaza.lib.KAppUtils
import org.lansaza.lib.extensions.sendAction
import org.lansaza.lib.widget.BottomSheetMenu

/**
 * A bottom sheet dialog that will show global settings.
 */
@SuppressLint("InflateParams")
class PresetEditorSettingsDialog(
    private val activity: EditorActivity,
    private val onClickAction: (id: Int) -> Boolean,
) : BottomSheetDialog(activity) {
    init {
        val menu = LayoutInflater.from(activity)
            .inflate(AppResources.LayoutRes.k_preset_editor_bottomsheet_settings, null) as BottomSheetMenu
        menu.setTitleVisible(false)
        menu.setOnItemClick {
            // The sheet closes only when onClickAction returns true. False keeps it open, for
            // example for a follow-up prompt.
            if (onClickAction(it.id)) {
                dismiss()
            }
        }
        // Entries are shown in the order they are added. Their ids reach onClickAction through the
        // item click above.
        menu.addItem(
            BottomSheetMenu.BottomSheetMenuItemEntry(
                icon = AppResources.DrawableRes.ic_lock,
                title = AppResources.StringRes.settings_lock_editor,
                id = AppResources.Ids.action_lock_editor
            )
        )
        menu.addItem(
            BottomSheetMenu.BottomSheetMenuItemEntry(
                icon = AppResources.DrawableRes.ic_folder,
                title = AppResources.StringRes.loader_title_new_preset,
                id = AppResources.Ids.action_load_preset
            )
        )
        menu.addItem(
            BottomSheetMenu.BottomSheetMenuItemEntry(
                icon = AppResources.DrawableRes.ic_settings,
                title = AppResources.StringRes.settings_app,
                id = AppResources.Ids.action_settings
            )
        )
        // These entries exist in debug builds only. They run their own handlers and always
        // dismiss, without going through onClickAction.
        if (KAppUtils.isDebugBuild()) {
            menu.addItem(
                BottomSheetMenu.BottomSheetMenuItemAction(
                    icon = AppResources.DrawableRes.ic_debug,
                    text = "Debug Activity"
                ) {
                    activity.sendAction("org.lansaza.APP_DEBUG")
                    dismiss()
                }
            )
            menu.addItem(
                BottomSheetMenu.BottomSheetMenuItemAction(
                    icon = AppResources.DrawableRes.ic_fx,
                    text = "Show layers"
                ) {
                    activity.showLayers()
                    dismiss()
                }
            )
        }

        // Content is set once, after the menu is fully built.
        setContentView(menu)
    }
}
