/*
 * Represents one preset stored as an asset inside another installed APK, reached through that
 * pack's content provider. loadMetaData runs on a worker thread, reads the preset stream and
 * returns its PresetInfo as JSON. applyMetaData parses such JSON back into info. Title, display
 * name and features all read info, so they return defaults until applyMetaData has run.
 */
package org.lansaza.lib.loader.data

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.annotation.WorkerThread
import java.io.IOException
import java.util.EnumSet
import org.lansaza.lib.KFile
import org.lansaza.lib.render.PresetInfo
import org.lansaza.lib.utils.JsonUtils

class APKPresetEntry(override val pack: APKPresetPack, private val file: String) : PresetEntry(pack) {
    /**
     * Built without the variant's archive entry name, unlike the Uris in loadMetaData and
     * getUriString.
     */
    override val uri: Uri by lazy {
        PresetSourceUri.parser(pack.authority, pack.packageName, file, pack.storedUpdateTime).toUri()
    }
    private var info: PresetInfo? = null
    private var lastUpdateTime: Long = 0

    override fun getTitle(context: Context): String {
        return info?.title ?: ""
    }

    override fun getLastUpdateTime(context: Context): Long {
        // Stays 0 until loadMetaData reads a modification time; until then the pack's time is
        // returned.
        return if (lastUpdateTime <= 0) {
            pack.getLastUpdateTime(context)
        } else {
            lastUpdateTime
        }
    }

    fun getDisplayName(context: Context): String {
        return info?.title ?: file
    }

    /**
     * The pack's provider serves it under the asset's path.
     */
    override fun getPresetFile(context: Context): KFile = KFile.Builder().setAuthority(pack.authority).appendPath(file).build()

    fun getFeatures(): EnumSet<PresetFeatureEnum> {
        // With no info applied yet, the result is an empty set.
        return info?.let(PresetFeatureEnum.Companion::fromInfo) ?: EnumSet.noneOf(PresetFeatureEnum::class.java)
    }

    @WorkerThread
    @Throws(PackageManager.NameNotFoundException::class, IOException::class)
    override fun loadMetaData(context: Context): String {
        val uri = PresetSourceUri.parser(
            pack.authority,
            pack.packageName,
            file,
            pack.storedUpdateTime,
            getVariant().archiveEntryName
        )
        // Read only on the first load; later loads keep the first value.
        if (lastUpdateTime == 0L) {
            lastUpdateTime = uri.getLastModified(context)
        }
        // use closes the stream even if parsing throws. The JSON returned is the form
        // applyMetaData accepts.
        return uri.openStream(context).use {
            val info = PresetInfo.Builder(it).build()
            JsonUtils.toJson(info)
        }
    }

    override fun applyMetaData(value: String) {
        this.info = PresetInfo.Builder(value).build()
    }

    fun getUriString(context: Context): String {
        return PresetSourceUri.parser(
            pack.authority,
            pack.packageName,
            file,
            pack.storedUpdateTime,
            getVariant().archiveEntryName
        ).toString()
    }
}
