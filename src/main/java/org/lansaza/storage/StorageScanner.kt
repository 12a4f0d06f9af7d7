/*
 * Holds a list of Scanner places and runs them one after another in a cold flow on the IO
 * dispatcher. For each place, in the order it was added, the flow emits one list already passed
 * through the filter.
 */
package org.lansaza.storage

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Looks for the files of one folder in several places at once: each place added is a [Scanner],
 * and each emits the list of entries it found there that the filter accepts.
 */
class StorageScanner {

    private val scanners = ArrayList<Scanner>()

    fun add(scanner: Scanner) {
        scanners.add(scanner)
    }

    fun scan(context: Context, folder: String, filter: (StorageEntry) -> Boolean): Flow<List<StorageEntry>> = flow {
        // A collector receives one list per scanner, empty ones included. A scanner that throws
        // ends the flow before the later places run.
        scanners.forEach { emit(it.scan(context, folder).filter(filter)) }
    }.flowOn(Dispatchers.IO)

    /**
     * One place to look in: the entries in its folder of the given name.
     */
    interface Scanner {
        fun scan(context: Context, folder: String): List<StorageEntry>
    }
}
