/*
 * Positions a zip stream on a named entry so that later reads return that entry's bytes.
 */
package org.lansaza.lib.extensions

import java.io.FileNotFoundException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * Moves the stream to the first entry named as one of [names], so that reading it reads that
 * entry; an archive holding none of them throws [FileNotFoundException].
 */
fun ZipInputStream.moveToEntry(vararg names: String): ZipEntry {
    while (true) {
        // Each nextEntry call skips over the rest of the previous entry; running out of entries
        // ends the search with the exception.
        val entry = nextEntry ?: throw FileNotFoundException("No ${names.joinToString()} in archive")
        // Directories are skipped and a leading '/' is ignored; otherwise names must match
        // exactly, case included.
        if (!entry.isDirectory && entry.name.trimStart('/') in names) {
            return entry
        }
    }
}
