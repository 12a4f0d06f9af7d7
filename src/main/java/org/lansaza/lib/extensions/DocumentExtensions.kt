package org.lansaza.lib.extensions

import androidx.documentfile.provider.DocumentFile

object DocumentExtensions {

    /**
     * The named file of the folder, made when missing, so a later write replaces it.
     */
    @JvmStatic
    fun createFile(dir: DocumentFile, mimeType: String, name: String): DocumentFile? =
        dir.findFile(name) ?: dir.createFile(mimeType, name)
}
