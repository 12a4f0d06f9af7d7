/*
 * Base for a single preset inside a PresetPack. It exposes a badge, a variant and a preview image,
 * and it loads metadata in the background. fetchMetaDataAsync first looks in the disk cache under
 * the entry's uri. On a miss it calls the subclass's loadMetaData and caches the result. It then
 * calls applyMetaData and onMetaDataLoaded on the main thread.
 */
package org.lansaza.lib.loader.data

import android.content.Context
import android.content.pm.PackageManager
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.lansaza.config.BuildEnv
import org.lansaza.config.variants.PresetVariant
import org.lansaza.lib.KFile
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.tag
import org.lansaza.lib.loader.caching.PresetMetadataDiskCache

abstract class PresetEntry(
    pack: PresetPack
) : Item(), MetaProvider {

    open val pack = pack

    private var metadataJob: Job? = null
    /**
     * Parsed once, from the last path segment of uri. When there is no segment or the parse gives
     * null, the build's default variant is used.
     */
    private val presetVariant by lazy {
        uri.lastPathSegment?.let { PresetVariant.parse(it) }
            ?: BuildEnv.getInstance().defaultVariant
    }

    var onMetaDataLoaded: ((PresetEntry) -> Unit)? = null

    override fun getBadge(): Int {
        // Same rule as the pack badge, read from the owning pack's license.
        return if (!pack.license.isPro && pack.license.isNew)
            1
        else
            0
    }

    override fun getVariant(): PresetVariant = presetVariant

    open fun getDescription(context: Context): String = ""

    /**
     * The preset as a kfile uri, at the provider that serves it; null when none serves it.
     */
    open fun getPresetFile(context: Context): KFile? = null

    /**
     * The preset's preview image (its archive's portrait thumbnail), null when it has none.
     */
    open fun getResourceUri(context: Context): String? = getPresetFile(context)?.let {
        // Appends the variant's portrait thumbnail name to the preset file's path. This gives null
        // whenever getPresetFile does.
        KFile.Builder(it).appendPath(getVariant().portraitThumbFileName).build().uriString
    }

    @Synchronized
    fun fetchMetaDataAsync(context: Context) {
        // Synchronized, so concurrent callers cannot start two jobs. A new fetch starts only when
        // no job is running. Calling again after completion refetches, and the refetch is then
        // served from the disk cache.
        if (metadataJob == null || metadataJob?.isActive != true) {
            metadataJob = GlobalScope.launch(Dispatchers.IO) {
                try {
                    val appContext = context.applicationContext
                    val diskCache = PresetMetadataDiskCache.getInstance(appContext)
                    // A null result from loadMetaData is not written to the cache.
                    val metadata = diskCache.readValue(uri) ?: loadMetaData(appContext)?.let {
                        diskCache.writeValue(uri, it)
                        it
                    }

                    launch(Dispatchers.Main) {
                        // Null or empty metadata is neither applied nor reported to the callback.
                        if (!metadata.isNullOrEmpty()) {
                            applyMetaData(metadata)
                            onMetaDataLoaded?.invoke(this@PresetEntry)
                        }
                    }
                } catch (e: Exception) {
                    // Load failures, including the declared NameNotFound and IO exceptions, are
                    // only logged. The callback is not called.
                    KLog.e(tag(), "Unable to load preset meta data", e)
                }
            }
        }
    }

    @Throws(PackageManager.NameNotFoundException::class, IOException::class)
    protected abstract fun loadMetaData(context: Context): String?

    protected abstract fun applyMetaData(metaData: String)

    interface Filter {
        // Tests an entry's raw metadata string.
        fun matches(metaData: String): Boolean
    }
}
