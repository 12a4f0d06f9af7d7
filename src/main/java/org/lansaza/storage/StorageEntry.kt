package org.lansaza.storage

/**
 * A file found by a [StorageScanner]: its uri (a kfile uri for files of a space or a preset
 * archive, the document uri for the document folder) and its name.
 */
data class StorageEntry(val path: String, val name: String)
