/*
 * Lists the plain files of a named subfolder of a document-tree root, each with its document uri.
 */
package org.lansaza.storage.scanners

import android.content.Context
import androidx.documentfile.provider.DocumentFile
import org.lansaza.storage.StorageEntry
import org.lansaza.storage.StorageScanner

/**
 * The files of the app's document folder (the root the user chose), by document uri.
 */
class DocumentScanner(private val root: DocumentFile) : StorageScanner.Scanner {

    /**
     * A missing subfolder gives an empty list. A document with no name is kept with an empty name
     * rather than skipped.
     */
    override fun scan(context: Context, folder: String): List<StorageEntry> =
        root.findFile(folder)?.listFiles()?.filter { it.isFile }?.map {
            StorageEntry(it.uri.toString(), it.name ?: "")
        } ?: emptyList()
}
