/*
 * Copies a preset archive that the user picked through a content Uri into the variant's folder
 * under the given storage directory, working on the IO dispatcher. The import first checks the
 * name's extension. It then opens the archive once to find a preset entry and parse it, and opens
 * it a second time to copy the raw bytes. Any IOException along this path becomes an error result,
 * and the outcome is posted to result on the main thread for observers.
 */
package org.lansaza.lib.loader.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.lansaza.config.variants.PresetVariant
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.getLogTag
import org.lansaza.lib.extensions.getName
import org.lansaza.lib.extensions.moveToEntry
import org.lansaza.lib.render.PresetInfo
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipInputStream

class LoaderViewModel(application: Application) : AndroidViewModel(application) {

    data class IOTaskResult(
        val message: String? = null,
        val exception: Exception? = null,
    )

    /**
     * Starts as null and holds the latest import outcome, which importFromUri sets from the main
     * dispatcher.
     */
    var result: MutableLiveData<IOTaskResult?> = MutableLiveData(null)

    /**
     * Returns the launched Job without blocking the caller, who learns the outcome only through
     * result.
     */
    fun importFromUri(externalStorageDirectory: File, presetVariant: PresetVariant, uri: Uri) = viewModelScope.launch(Dispatchers.IO) {
        val context = getApplication<Application>()
        val resolver = context.contentResolver

        val fileName = uri.getName(context)

        val importResult = try {
            // Verify extension
            if (!fileName.endsWith(presetVariant.extension, ignoreCase = true)) {
                throw IOException("Invalid file name $fileName, must be ${presetVariant.extension}")
            }

            // Verify that the file contains a valid preset
            ZipInputStream(resolver.openInputStream(uri)).use {
                // Positions the stream at whichever of the two variants' entry names is present,
                // so that PresetInfo.Builder parses that entry; if this throws an IOException, no
                // file is written.
                it.moveToEntry(
                    PresetVariant.primaryVariant().archiveEntryName,
                    PresetVariant.secondaryVariant().archiveEntryName,
                )
                PresetInfo.Builder(it).build()
            }

            val presetFolder = File(externalStorageDirectory, presetVariant.folder)
            // A trailing ".zip" and the extension are dropped before the variant extension is
            // appended, so "clock.klsc" is stored as "clock.klsc".
            val importFile = File(presetFolder, fileName.removeSuffix(".zip").substringBeforeLast('.') + "." + presetVariant.extension)
            // Rejects a name whose resolved path leaves the preset folder, for example one
            // containing "../" segments; the appended separator stops a sibling folder that shares
            // the prefix from passing.
            if (!importFile.canonicalPath.startsWith(presetFolder.canonicalPath + File.separator)) {
                throw IOException("Invalid file name $fileName")
            }
            KLog.info(this.getLogTag(), "Importing $fileName to $importFile")
            // The Uri is opened again because the zip stream above was read and closed; the output
            // file is created before the input is opened, and nothing is copied if the resolver
            // returns null.
            FileOutputStream(importFile).use { fileOutputStream ->
                resolver.openInputStream(uri)?.use { inputStream ->
                    inputStream.copyTo(fileOutputStream)
                }
            }
            // The message is the picked name without its last extension, so "clock.klsc" gives
            // "clock".
            IOTaskResult(fileName.substringBeforeLast('.'), null)

        } catch (e: IOException) {
            IOTaskResult(null, e)
        }

        // Notify the UI
        launch(Dispatchers.Main) {
            // LiveData.value may only be set on the main thread, hence the nested launch on
            // Dispatchers.Main.
            result.value = importResult
        }

    }

}
