/*
 * Reads a zip's entry table and returns the files under the named folder. Each file is addressed
 * by a ModuleResource uri built from the archive's file name and the entry path.
 */
package org.lansaza.storage.scanners

import android.content.Context
import java.io.File
import java.util.zip.ZipFile
import org.lansaza.lib.ModuleResource
import org.lansaza.storage.StorageEntry
import org.lansaza.storage.StorageScanner

/**
 * The files inside a preset archive (a zip), as kfile uris of that archive.
 */
class FileScanner(private val file: File) : StorageScanner.Scanner {

    override fun scan(context: Context, folder: String): List<StorageEntry> = try {
        // Prefix matching also keeps nested entries: with folder "fonts", "fonts/a/b.ttf" is kept
        // and named "b.ttf".
        ZipFile(file).use { zip ->
            zip.entries().toList()
                .filter { !it.isDirectory && it.name.startsWith("$folder/") }
                .map {
                    StorageEntry(ModuleResource.Builder().setArchive(file.name).setPath(it.name).build().toUriString(),
                        it.name.substringAfterLast('/'))
                }
        }
    } catch (e: java.io.IOException) {
        // A missing or unreadable archive yields no entries instead of failing the whole scan.
        emptyList()
    }
}
