/*
 * Picks which of three control bar layouts the preset editor shows.
 */
package org.lansaza.lib.editor.core.widget

/**
 * The layouts of the editor's control bar: the basic buttons, the advanced tabs, or a dialog's
 * title bar.
 */
enum class PresetEditorControlsMode {
    BASIC,
    ADVANCED,
    DIALOG
}
