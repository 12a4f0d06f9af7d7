/*
 * Builds a header-less bottom sheet menu of editor-wide actions: three fixed entries for locking
 * the editor, loading a preset and opening app settings, plus two more actions in debug builds.
 * Entry clicks reach onClickAction by their actionId, and the sheet closes only when that callback
 * returns true. The debug actions bypass the callback and always dismiss after running.
 */
package org.lansaza.lib.editor.core.widget

import android.annotation.SuppressLint
import android.view.LayoutInflater
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.lansaza.lib.editor.EditorActivity
import org.lansaza.lockscreen.R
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
            .inflate(R.layout.k_preset_editor_bottomsheet_menu, null) as BottomSheetMenu
        menu.setShowHeader(false)
        // A false return keeps the sheet open after the caller handles the click.
        menu.setOnItemClickListener {
            if (onClickAction(it.actionId)) {
                dismiss()
            }
        }
        menu.addItem(
            BottomSheetMenu.BottomSheetMenuItemEntry(
                iconId = R.drawable.ic_lock,
                titleResId = R.string.settings_lock_editor,
                actionId = R.id.action_lock_editor
            )
        )
        menu.addItem(
            BottomSheetMenu.BottomSheetMenuItemEntry(
                iconId = R.drawable.ic_folder,
                titleResId = R.string.loader_title_new_preset,
                actionId = R.id.action_load_preset
            )
        )
        menu.addItem(
            BottomSheetMenu.BottomSheetMenuItemEntry(
                iconId = R.drawable.ic_settings,
                titleResId = R.string.settings_app,
                actionId = R.id.action_settings
            )
        )
        // These use addAction with their own handlers instead of actionIds, so onClickAction never
        // receives them.
        if (KAppUtils.isDebugBuild()) {
            menu.addAction(
                BottomSheetMenu.BottomSheetMenuItemAction(
                    icon = R.drawable.ic_debug,
                    resString = R.string.editor_debug_activity
                ) {
                    // Passes the action string to the activity's sendAction extension, then closes
                    // the sheet.
                    activity.sendAction("org.lansaza.APP_DEBUG")
                    dismiss()
                }
            )
            menu.addAction(
                BottomSheetMenu.BottomSheetMenuItemAction(
                    icon = R.drawable.ic_fx,
                    resString = R.string.editor_show_layers
                ) {
                    activity.showLayers()
                    dismiss()
                }
            )
        }

        setContentView(menu)
    }
}
