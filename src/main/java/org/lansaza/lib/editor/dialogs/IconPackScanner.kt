/*
 * Gathers the icon packs available to the editor from the screen-space variant, the configured
 * root document folder and the selected preset archive, turning each found entry into a
 * ModuleResource. loadIconPacks assembles a StorageScanner from whichever sources exist, then
 * blocks the calling thread until the scan flow completes. It logs the result and returns it.
 * IconPackCollector receives each batch emitted by the flow and appends the resulting packs to the
 * list owned by loadIconPacks.
 */
package org.lansaza.lib.editor.dialogs

import androidx.annotation.WorkerThread
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runBlocking
import org.lansaza.config.Config
import org.lansaza.config.EnvConfig
import org.lansaza.lib.EditorState
import org.lansaza.lib.KContext
import org.lansaza.lib.KLog
import org.lansaza.lib.ModuleResource
import org.lansaza.lib.extensions.logTag
import org.lansaza.storage.StorageEntry
import org.lansaza.storage.StorageScanner
import org.lansaza.storage.scanners.DocumentScanner
import org.lansaza.storage.scanners.FileScanner
import org.lansaza.storage.scanners.ScreenSpaceScanner

/**
 * Utility class for scanning and loading icon packs for the editor
 */
object IconPackScanner {

    @JvmStatic
    @WorkerThread
    @OptIn(InternalCoroutinesApi::class)
    fun loadIconPacks(kContext: KContext): List<ModuleResource> {
        val scanner = StorageScanner()
        val envConfig = kContext.renderState.variant
        val appConfig = kContext.config
        // The screen-space source is always added; the document and archive sources are added only
        // when their config values are present.
        scanner.add(ScreenSpaceScanner(envConfig))
        val rootFolder = Config.get(kContext.appContext).getRootFolder()
        if (rootFolder != null) {
            scanner.add(DocumentScanner(rootFolder))
        }
        val selectedModule = appConfig.archive
        if (selectedModule != null) {
            // A preset with no resolvable file is skipped rather than failing the scan.
            val file = appConfig.getPresetFile(selectedModule)?.absoluteFile
            if (file != null) {
                scanner.add(FileScanner(file))
            }
        }
        // Filled by the collector during the scan; the list is only read after runBlocking
        // returns, so it is complete when logged and returned.
        val files = ArrayList<ModuleResource>()
        runBlocking {
            // The filter lambda returns true, so every entry found under "icons" is handed to the
            // collector.
            scanner.scan(kContext.appContext, "icons") { true }
                .collect(IconPackCollector(kContext, envConfig, appConfig, files))
        }
        KLog.info(
            logTag(),
            "Found icon packs " + files.joinToString(",")
        )
        return files
    }

    private class IconPackCollector(
        private val kContext: KContext,
        private val envConfig: EnvConfig,
        private val editorState: EditorState,
        private val files: ArrayList<ModuleResource>
    ) :
        FlowCollector<List<StorageEntry>> {
        /**
         * Entries the factory cannot turn into a pack return null and are dropped; distinctBy
         * removes duplicate module ids only within this batch, so the same id emitted in two
         * batches is added twice.
         */
        override suspend fun emit(value: List<StorageEntry>) {
            val context = kContext.appContext
            files.addAll(value
                .mapNotNull {
                    // Passes the editor state's selected pack and style, so each created resource
                    // knows the current selection.
                    ModuleResource.IconPackFactory.create(
                        context,
                        it.path,
                        envConfig,
                        editorState.selectedPack,
                        editorState.selectedStyle
                    )
                }
                .distinctBy { it.moduleId }
            )
        }
    }

}
