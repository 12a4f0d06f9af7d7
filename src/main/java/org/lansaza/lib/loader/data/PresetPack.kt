/*
 * Gives packs the common Item behaviour: id, title and time come from the MetaProvider members,
 * and load replaces entries with what listPresets returns. Folder packs take their uri, title and
 * time from the folder. License holds the flags that a pack's lock state is read from.
 */
package org.lansaza.lib.loader.data

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * A set of presets from one source (a storage folder, an app, a featured download), with the
 * license that unlocks it. [load] lists its presets into [entries].
 */
abstract class PresetPack(private val parent: PresetPack?, val license: License) : Item(), MetaProvider {

    /**
     * Empty until load runs, and only replaced whole, by load.
     */
    var entries: List<PresetEntry> = emptyList()
        private set

    abstract fun listPresets(context: Context, filter: PresetEntry.Filter): List<PresetEntry>

    /**
     * Blocks until listPresets returns; each call overwrites the previous list.
     */
    fun load(context: Context, filter: PresetEntry.Filter) {
        entries = listPresets(context, filter)
    }

    open fun getParent(): PresetPack? = parent

    open fun getDescription(context: Context): String = ""

    /**
     * The pack's image, null when it has none.
     */
    open fun getResourceUri(context: Context): String? = null

    open fun getAuthor(context: Context): String = ""

    open fun getVersion(context: Context): String = ""

    open fun getFileSize(context: Context): Long = 0

    open fun isInstalled(context: Context): Boolean = true

    override fun id(): Uri = uri

    override fun title(context: Context): String = getTitle(context)

    override fun lastUsed(context: Context): Long = getLastUpdateTime(context)
}

/**
 * A pack kept in a folder ([path] under [base]).
 */
abstract class PresetPackBase(base: File, path: String, parent: PresetPack?, license: License) : PresetPack(parent, license) {

    /**
     * Resolved once at construction; uri, title and time all read this folder.
     */
    private val folder = File(base, path)

    override val uri: Uri = Uri.fromFile(folder)

    override fun getTitle(context: Context): String = folder.name

    override fun getLastUpdateTime(context: Context): Long = folder.lastModified()

    /**
     * Names of the folder's files, sorted; none when it can't be read.
     */
    protected fun listChildren(): List<String> = folder.list()?.sorted() ?: emptyList()
}

/**
 * Whether a pack is [paid] and whether the user's pro status ([enabled]) unlocks it; [url] is
 * where a paid pack's license is had.
 */
class License(val enabled: Boolean, val paid: Boolean = false, val url: String? = null, val isNew: Boolean = false) {

    /**
     * A url makes the pack paid: License(true, "u") equals License(true, paid = true, url = "u").
     */
    constructor(enabled: Boolean, url: String?) : this(enabled, url != null, url)

    val isPro: Boolean
        get() = enabled

    val isLicensed: Boolean
        get() = paid
}
