/*
 * Helpers that create or find files and folders as DocumentFiles and open streams on them through
 * the content resolver. Creation looks up an existing child by name first, so a repeated call
 * reuses that child instead of adding a second one.
 */
package org.lansaza.lib.extensions

import android.content.Context
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream

object DocumentExtensions {

    /**
     * The named file of the folder, made when missing, so a later write replaces it.
     */
    @JvmStatic
    fun createFile(dir: DocumentFile, mimeType: String, name: String): DocumentFile? =
        dir.findFile(name) ?: dir.createFile(mimeType, name)
}

/**
 * The folder [child] of this one, made when missing.
 */
fun File.toDocumentFile(child: String): DocumentFile =
    DocumentFile.fromFile(File(this, child).apply { mkdirs() })

/**
 * Same lookup-then-create as DocumentExtensions.createFile; null when the provider could not
 * create the file.
 */
fun DocumentFile.createChildFile(mimeType: String, name: String): DocumentFile? =
    DocumentExtensions.createFile(this, mimeType, name)

/**
 * A null from the resolver becomes a FileNotFoundException carrying the URI, so writers get either
 * a stream or an exception.
 */
fun DocumentFile.openOutputStream(context: Context): OutputStream =
    context.contentResolver.openOutputStream(uri) ?: throw FileNotFoundException(uri.toString())

/**
 * Unlike the output stream, a null from the resolver is passed on to the caller.
 */
fun DocumentFile.openInputStream(context: Context): InputStream? =
    context.contentResolver.openInputStream(uri)
