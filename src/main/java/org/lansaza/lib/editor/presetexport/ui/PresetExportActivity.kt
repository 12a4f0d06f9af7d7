/*
 * onCreate resolves the module, hands it to a PresetExportViewModel kept by ViewModelProvider, and
 * wires the inputs to it; from then on the screen reacts to two channels. The uiStateFlow,
 * collected on the main scope, drives the mode buttons, the export button, error snackbars and the
 * overwrite question, while the events LiveData carries one-off outcomes: sharing an image, a
 * storage failure and the finish.
 */
package org.lansaza.lib.editor.presetexport.ui

import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.lansaza.api.preset.PresetInfo
import org.lansaza.app.KActivity
import org.lansaza.config.BillingConfig
import org.lansaza.config.DeviceConfig
import org.lansaza.config.variants.PresetVariant
import org.lansaza.lib.R
import org.lansaza.lib.editor.EditorModules
import org.lansaza.lib.editor.PresetEditorSettings
import org.lansaza.lib.render.KomponentModule
import org.lansaza.lib.render.LayerModule

/**
 * The export screen that a Komponent's settings open (org.lansaza.DIALOG_PRESET_EXPORT, with the
 * editor's org.lansaza.extra.MODULE_ID): the module is exported under the title and author typed
 * here, as a preset file in its variant's public folder or as an image shared through the app's
 * FileProvider. A finished file export answers RESULT_OK.
 */
class PresetExportActivity : KActivity() {

    private val scope = MainScope()
    private lateinit var viewModel: PresetExportViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing id or a module that is not a LayerModule closes the screen before any layout
        // is set.
        val module = EditorModules.getInstance(this)
            .getModule(intent.getStringExtra("org.lansaza.extra.MODULE_ID")) as? LayerModule
        if (module == null) {
            finish()
            return
        }
        setContentView(R.layout.kw_activity_preset_export)
        // The view model outlives recreation, so setModule and setPresetVariant run again on it
        // after a configuration change.
        viewModel = ViewModelProvider(this, Factory(application))[PresetExportViewModel::class.java]
        viewModel.setModule(module)
        viewModel.setPresetVariant(if (module is KomponentModule) PresetVariant.komponent else PresetVariant.getDefault())

        val titleText = findViewById<EditText>(R.id.edit_title)
        val authorText = findViewById<EditText>(R.id.edit_author)
        // Only on the first creation: after recreation the EditTexts restore what the user typed,
        // which this would overwrite.
        if (savedInstanceState == null && module is KomponentModule) {
            titleText.setText(module.presetInfo.title)
            authorText.setText(module.presetInfo.author)
        }
        val modes = findViewById<RadioGroup>(R.id.export_mode)
        modes.setOnCheckedChangeListener { _, id ->
            viewModel.setExportMode(if (id == R.id.export_mode_image) ExportMode.IMAGE else ExportMode.PRESET)
        }
        val export = findViewById<Button>(R.id.button_export)
        export.setOnClickListener {
            // The author is trimmed but the title is not; the export path is then chosen from the
            // mode held in the current state.
            viewModel.setPresetInfo(PresetInfo(name = titleText.text.toString(), author = authorText.text.toString().trim()))
            if (viewModel.uiStateFlow.value.exportMode == ExportMode.IMAGE) {
                viewModel.exportImage()
            } else {
                viewModel.exportPreset()
            }
        }

        // Collection runs on the main thread from here until onDestroy cancels the scope.
        scope.launch {
            viewModel.uiStateFlow.collect { state ->
                modes.check(if (state.exportMode == ExportMode.IMAGE) R.id.export_mode_image else R.id.export_mode_preset)
                // Export stays disabled while any dialog, progress or overwrite, is set.
                export.isEnabled = state.dialog == null
                state.errors.forEach {
                    showSnackBar(it.message, 0, null)
                    // Each error is dismissed as soon as it is shown, so the next state does not
                    // show it again.
                    viewModel.dismissError(it.id)
                }
                (state.dialog as? PresetExportDialog.Overwrite)?.let { showOverwrite() }
            }
        }
        // observe(this) delivers events only while the activity is at least started.
        viewModel.events.observe(this) { event ->
            when (event) {
                is PresetExportEvent.ShareImage -> {
                    viewModel.dismissDialog()
                    // The read-URI grant lets the chosen app open the image's content URI.
                    startActivity(
                        Intent.createChooser(
                            event.intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                            getString(R.string.preset_export_share)
                        )
                    )
                }
                PresetExportEvent.NoPreset -> showSnackBar(null, R.string.preset_export_no_storage, null)
                PresetExportEvent.Finished -> {
                    setResult(RESULT_OK)
                    // Sharing leaves the screen open; this branch alone sets a result and closes
                    // it.
                    finish()
                }
                else -> Unit
            }
        }
    }

    /**
     * The file exists: replacing it exports again with the overwrite confirmed.
     */
    private fun showOverwrite() {
        // The dialog is cleared first, so the next state emission does not open the question a
        // second time.
        viewModel.setDialog(null)
        AlertDialog.Builder(this)
            .setMessage(R.string.preset_export_overwrite)
            .setPositiveButton(R.string.preset_export_replace) { _, _ -> viewModel.exportPreset(confirmOverwrite = true) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    override fun onDestroy() {
        // Cancelling stops the state collection started in onCreate.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Builds the view model from the app's settings singletons, as its injected constructor
     * takes them.
     */
    private class Factory(private val application: Application) : ViewModelProvider.Factory {
        /**
         * modelClass is ignored, so this factory is only fit for PresetExportViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = PresetExportViewModel(
            application,
            PresetEditorSettings.getInstance(application),
            DeviceConfig.getInstance(application),
            BillingConfig.getInstance(application),
        ) as T
    }
}
