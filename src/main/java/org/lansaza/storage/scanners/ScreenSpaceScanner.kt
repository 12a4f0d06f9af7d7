/*
 * Lists the plain files of one folder in a space's SpaceStore directory. Each file is addressed by
 * a ModuleResource uri built from the space id, the folder and the file name.
 */
package org.lansaza.storage.scanners

import android.content.Context
import org.lansaza.config.EnvConfig
import org.lansaza.lib.ModuleResource
import org.lansaza.storage.SpaceStore
import org.lansaza.storage.StorageEntry
import org.lansaza.storage.StorageScanner

/**
 * The files a space keeps of its own ([SpaceStore]), as kfile uris of the space.
 */
class ScreenSpaceScanner(private val space: EnvConfig) : StorageScanner.Scanner {

    override fun scan(context: Context, folder: String): List<StorageEntry> =
        SpaceStore.getInstance(space).getFile(context, folder, false).listFiles()?.filter { it.isFile }?.map {
            StorageEntry(ModuleResource.Builder().withSpaceId(space.spaceId).appendPath(folder)
                .appendPath(it.name).build().toUriString(), it.name)
        } ?: emptyList()
}
