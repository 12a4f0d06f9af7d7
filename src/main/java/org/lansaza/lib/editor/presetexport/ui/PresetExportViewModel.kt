/*
 * Keeps the state of a preset export screen in one state flow and turns UI calls into updates of
 * that state or into background export jobs. Setters copy the current state with one changed
 * field, and a collector started in init keeps the export mode in step with saved editor settings.
 * An image export renders the preset to a PNG in the cache folder and posts a share intent. A
 * preset export writes a temporary file next to any existing one under the storage root, first
 * asking for overwrite confirmation when needed. Results go out as one-shot events, and errors
 * pile up in the state until they are dismissed by id.
 */
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package org.lansaza.lib.editor.presetexport.ui

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import errors.ErrorMessage
import errors.ErrorMessageListener
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.lansaza.api.preset.PresetInfo
import org.lansaza.config.BillingConfig
import org.lansaza.config.BuildEnv
import org.lansaza.config.DeviceConfig
import org.lansaza.config.variants.PresetVariant
import org.lansaza.feature.auth.AuthUser
import org.lansaza.lib.KLog
import org.lansaza.lib.editor.preview.widget.PreviewWidget
import org.lansaza.lib.editor.PresetEditorSettings
import org.lansaza.lib.extensions.createChildFile
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.extensions.openInputStream
import org.lansaza.lib.extensions.openOutputStream
import org.lansaza.lib.extensions.toDocumentFile
import org.lansaza.lib.render.LayerModule
import org.lansaza.lib.render.PresetExporter

@HiltViewModel
class PresetExportViewModel @Inject constructor(
    application: Application,
    private val settings: PresetEditorSettings,
    private val deviceConfig: DeviceConfig,
    billingConfig: BillingConfig,
) : AndroidViewModel(application), ErrorMessageListener {
    /**
     * Every change goes through update, which applies its lambda atomically, so writes from the
     * background jobs and from main-thread setters are not lost when they overlap. The premium
     * flag is read only once, when the view model is built.
     */
    private val uiState: MutableStateFlow<PresetExportUiState> =
        MutableStateFlow(
            PresetExportUiState(
                isPremium = billingConfig.isPremium(),
            )
        )

    val uiStateFlow: StateFlow<PresetExportUiState> = uiState.asStateFlow()

    /**
     * Starts at None and receives one-shot results; postValue is used because the export jobs run
     * off the main thread.
     */
    val events: MutableLiveData<PresetExportEvent> =
        MutableLiveData(PresetExportEvent.None)

    init {
        // This collection lasts as long as viewModelScope, and each settings emission overwrites
        // the export mode in the state.
        viewModelScope.launch(Dispatchers.Default) {
            settings.observe().collect(SettingsCollector(this@PresetExportViewModel))
        }
    }

    fun setAvailable(available: Boolean) {
        uiState.update {
            it.copy(
                available = available
            )
        }
    }

    /**
     * The Progress dialog is set before the state is read, so validation failures reach showError,
     * which closes it again.
     */
    fun exportImage() = viewModelScope.launch(Dispatchers.Default) {
        val context = getApplication<Application>()
        uiState.update { it.copy(dialog = PresetExportDialog.Progress) }
        val info = uiState.value
        if (!info.isReady || info.preset == null) {
            showError(Error("Can't export preset, info is not valid"))
        } else {
            try {
                val bitmap =
                    info.preset.createBitmap(info.imageWidth, info.imageHeight)

                // The PNG is named after the preset, so a second export with the same name
                // truncates and replaces the earlier cache file.
                val exportFile = File(context.cacheDir, info.presetName + ".png")
                FileOutputStream(exportFile).use {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
                // A content URI from FileProvider lets the app receiving the share read the cache
                // file; the authority has to match the provider the app declares.
                val streamURI: Uri =
                    FileProvider.getUriForFile(context, BuildEnv.getFileProviderAuthority(context), exportFile)
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.setDataAndType(streamURI, "image/*")
                shareIntent.putExtra(Intent.EXTRA_STREAM, streamURI)
                events.postValue(PresetExportEvent.ShareImage(shareIntent))
            } catch (e: Exception) {
                showError(Error("Error while creating image", e))
            }
        }
    }

    /**
     * Closes any open dialog and appends the error, leaving earlier errors in the list. For an
     * Error built with only a message, localizedMessage is that message.
     */
    fun showError(error: Throwable) {
        uiState.update {
            it.copy(
                dialog = null,
                errors = it.errors + ErrorMessage(
                    message = error.localizedMessage
                )
            )
        }
    }

    /**
     * Only the refresh timestamp changes, and nothing happens while no preview has been set.
     */
    fun refreshPreview() {
        uiState.update {
            it.copy(
                preview = it.preview?.copy(lastRefresh = System.currentTimeMillis())
            )
        }
    }

    /**
     * Removes every message with this id; an unknown id leaves the list as it was.
     */
    override fun dismissError(errorId: Long) {
        uiState.update {
            it.copy(errors = it.errors.filter { error -> error.id != errorId })
        }
    }

    /**
     * With no storage root, NoPreset is posted and nothing else happens. Otherwise
     * confirmOverwrite falls back to the saved setting. If a file with the preset's name exists
     * and neither gives an answer, the Overwrite dialog is shown and the job ends, so the UI can
     * call again with an explicit true or false.
     */
    fun exportPreset(
        confirmOverwrite: Boolean? = null,
        rememberSelection: Boolean = false,
    ) = viewModelScope.launch(Dispatchers.Default) {
        if (deviceConfig.storageRoot() == null) {
            events.postValue(PresetExportEvent.NoPreset)
            return@launch
        }

        // Save selected export mode
        settings.saveExportMode(ExportMode.PRESET.toString())

        val info = uiState.value
        val confirm = confirmOverwrite ?: settings.confirmOverwrite()

        val root = deviceConfig.storageRoot()
            ?.toDocumentFile(info.presetVariant.folder)

        // The lookup uses the bare preset name, the same name the temporary file is renamed to
        // later.
        val file = root?.findFile(info.presetName)
        if (file != null && file.isFile && confirm == null) {
            // We ask for overwrite confirmation
            uiState.update {
                it.copy(dialog = PresetExportDialog.Overwrite(file.uri, ExportMode.PRESET))
            }
            return@launch
        }
        if (!info.isReady || info.preset == null) {
            showError(Error("Can't export preset, info is not valid"))
            return@launch
        }
        val exporter = PresetExporter.Builder(info.preset)
            .setTitle(info.presetInfo.name)
            .setAuthor(info.presetInfo.author)
            .build()

        uiState.update { it.copy(dialog = PresetExportDialog.Progress) }
        try {
            // Thumbnails are created before export, inside the try, so a failure here is reported
            // like any export failure.
            exporter.createDefaultThumbnails()

            // Create or replace KPreset file
            val exportFile = root?.createChildFile(
                "application/octet-stream",
                info.presetName + ".tmp"
            )
            // A null root or a failed child creation skips all the writing steps below.
            if (exportFile != null) {
                val outputStream = exportFile.openOutputStream(getApplication<Application>())
                exporter.export(BufferedOutputStream(outputStream))

                // An explicit false with an existing file does not delete it and only renames the
                // temp file. A true or an absent file goes to the next branches, where the old
                // file is deleted first.
                if (file != null && file.isFile && confirm != true) {
                    exportFile.renameTo(info.presetName)
                } else if (file != null && !file.delete()) {
                    // Old file could not be deleted, overwrite its content instead
                    KLog.warn(this.logTag, "Failed to delete old file, trying to rewrite")
                    // Fallback when deletion fails: the temp file's bytes are copied over the old
                    // file, and the temp file is then removed, so the old name ends up holding the
                    // new content.
                    file.openOutputStream(getApplication<Application>())?.use { fileOutputStream ->
                        exportFile.openInputStream(getApplication<Application>())?.use { inputStream ->
                            inputStream.copyTo(fileOutputStream)
                            KLog.debug(this.logTag, "Rewrote old file")
                        }
                    }
                    exportFile.delete()
                } else {
                    exportFile.renameTo(info.presetName)
                }
            }
        } catch (e: Exception) {
            showError(Error("Error while exporting preset", e))
            return@launch
        }

        // The choice is stored only when it came from the caller, such as the overwrite dialog,
        // and not when it came from the saved setting.
        if (rememberSelection && confirmOverwrite != null) {
            settings.saveOverwrite(confirmOverwrite)
        }

        uiState.update { it.copy(dialog = null) }
        events.postValue(PresetExportEvent.Finished)
    }

    /**
     * Returns whether a dialog was closed, so a back handler can tell if the press was used.
     */
    fun dismissDialog(): Boolean {
        if (uiState.value.dialog != null) {
            uiState.update { it.copy(dialog = null) }
            return true
        }
        return false
    }

    fun setDialog(dialog: PresetExportDialog?) {
        uiState.update { it.copy(dialog = dialog) }
    }

    fun setExportMode(exportMode: ExportMode) {
        uiState.update {
            it.copy(
                exportMode = exportMode
            )
        }
        // Rebuilds the preview with its current parent and zoomed view so the image size is set or
        // cleared for the new mode. setPreviewView reads exportMode inside its own update, so it
        // sees the new value.
        setPreviewView(uiState.value.preview?.parent, uiState.value.preview?.zoomedViewId)
    }

    fun setModule(module: LayerModule) {
        uiState.update { it.copy(module = module) }
    }

    /**
     * Width and height are kept in step through state.scale, used as the width-to-height ratio.
     * Toggling fixed recomputes the height from the width, for example width 1080 and scale 1.5
     * give height 720. While fixed, a changed width sets the height the same way, and a changed
     * height sets the width, for example height 800 gives width 1200. toInt truncates, and a null
     * preview stays null.
     */
    fun setImageOptions(imageOptions: ImageOptions) {
        uiState.update { state ->
            val options = if (state.imageOptions.fixed != imageOptions.fixed) {
                imageOptions.copy(height = (imageOptions.width / state.scale).toInt())
            } else if (imageOptions.fixed &&
                (imageOptions.width != state.imageOptions.width || imageOptions.height != state.imageOptions.height)
            ) {
                if (imageOptions.width != state.imageOptions.width) {
                    imageOptions.copy(height = (imageOptions.width / state.scale).toInt())
                } else {
                    imageOptions.copy(width = (imageOptions.height * state.scale).toInt())
                }
            } else {
                imageOptions
            }
            state.copy(
                imageOptions = options,
                preview = state.preview?.copy(imageWidth = options.width, imageHeight = options.height)
            )
        }
    }

    /**
     * A signed-in user overwrites the author and email; a null user clears the user but keeps the
     * existing author details. iconRes is replaced either way.
     */
    fun setUser(user: AuthUser?, @DrawableRes iconRes: Int) {
        uiState.update { state ->
            state.copy(
                user = user,
                presetInfo = user?.let {
                    PresetInfo.Builder(state.presetInfo)
                        .setAuthor(it.name)
                        .setEmail(it.email)
                        .build()
                } ?: state.presetInfo,
                iconRes = iconRes
            )
        }
    }

    fun setPresetInfo(presetInfo: PresetInfo) {
        uiState.update {
            it.copy(presetInfo = presetInfo)
        }
    }

    fun setPresetVariant(presetVariant: PresetVariant) {
        uiState.update {
            it.copy(presetVariant = presetVariant)
        }
    }

    /**
     * A root that is not a ViewGroup becomes a null parent. Image dimensions are passed only in
     * IMAGE mode, and the painter draws plain black. The whole preview is replaced, not copied.
     */
    fun setPreviewView(root: View? = null, zoomedViewId: Int? = null) {
        uiState.update { state ->
            state.copy(
                preview = PreviewWidget(
                    parent = root as? ViewGroup,
                    zoomedViewId = zoomedViewId,
                    imageWidth = if (state.exportMode == ExportMode.IMAGE) state.imageWidth else null,
                    imageHeight = if (state.exportMode == ExportMode.IMAGE) state.imageHeight else null,
                    onDrawPreview = { ColorPainter(Color.Black) }
                )
            )
        }
    }

    /**
     * Turning read-only on with a user present stamps that user's name and email. Turning it off
     * leaves the preset info as it was.
     */
    fun setReadOnly(readOnly: Boolean) {
        uiState.update { state ->
            state.copy(
                readOnly = readOnly,
                presetInfo = if (readOnly && state.user != null) {
                    PresetInfo.Builder(state.presetInfo)
                        .setAuthor(state.user!!.name)
                        .setEmail(state.user!!.email)
                        .build()
                } else {
                    state.presetInfo
                }
            )
        }
    }

    /**
     * Maps the stored mode string to ExportMode: "IMAGE" gives IMAGE, while a missing or unknown
     * string such as "foo" falls back to PRESET. It updates the private uiState directly, which
     * Kotlin allows for a nested class.
     */
    private class SettingsCollector(
        private val model: PresetExportViewModel,
    ) : FlowCollector<PresetEditorSettings.Companion.Settings> {
        override suspend fun emit(value: PresetEditorSettings.Companion.Settings) {
            val exportMode =
                value.exportMode
                    ?.let {
                        try {
                            ExportMode.valueOf(it)
                        } catch (e: IllegalArgumentException) {
                            null
                        }
                    }
                    ?: ExportMode.PRESET

            model.uiState.update {
                it.copy(
                    exportMode = exportMode
                )
            }
        }
    }
}
