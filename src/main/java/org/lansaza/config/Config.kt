/*
 * Keeps one Config per process, made on first get from a Context through LazyWithArg and reached
 * from Java through ConfigHolder. Stored values come from the cached provider by key, while scale
 * and tap feedback come from the device config. getDirectory makes its folder on every call, e.g.
 * name cache gives cache under filesDir for the editor and service/cache for the lock screen
 * service. isFlowsEnabled ignores case, so only a stored false in any case turns flows off, and
 * getOrCreateFile looks for the file before creating it.
 */
package org.lansaza.config

import android.content.Context
import org.lansaza.lib.remoteconfig.FeaturedConfigs
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File
import org.lansaza.config.provider.CachedConfigProvider
import org.lansaza.lib.utils.LazyWithArg

/**
 * The app's own settings: the scale presets are drawn at, its working folders, the folder the
 * user picked for their files and the tap feedback.
 */
class Config private constructor(c: Context) : CachedConfigProvider(c, true) {

    /**
     * The constructor is private, so the companion's get is the only way to make one.
     */
    companion object : LazyWithArg<Config, Context>(::Config) {
        const val ROOT_FOLDER_KEY = "settings_root_folder"
        const val FLOWS_ENABLED_KEY = "settings_flows_enabled"
    }

    /**
     * Reached from Java as Config.ConfigHolder.getInstance(context).
     */
    object ConfigHolder {
        @JvmStatic
        fun getInstance(context: Context): Config = Config.get(context)
    }

    override fun reload() {
    }

    /**
     * Pixels per preset unit, from the screen density
     */
    val scale: Double
        get() = DeviceConfig.get(context).defaultScaleFactor.toDouble()

    /**
     * The UI and base scale are the same device scale.
     */
    fun getUiScale(): Double = scale

    fun getBaseScale(): Double = scale

    /**
     * A working folder of the app; the editor and the lock screen service each have their own.
     */
    fun getDirectory(name: String, isEditor: Boolean): File =
        File(context.filesDir, if (isEditor) name else "service/$name").apply { mkdirs() }

    /**
     * The folder the user picked for their files, null when none was picked
     */
    fun getRootFolder(): DocumentFile? =
        getString(ROOT_FOLDER_KEY).takeIf { it.isNotEmpty() }?.let { DocumentFile.fromTreeUri(context, Uri.parse(it)) }

    /**
     * The named file of the picked folder, made when missing; null when no folder was picked.
     */
    fun getOrCreateFile(mimeType: String, name: String): DocumentFile? =
        getRootFolder()?.let { it.findFile(name) ?: it.createFile(mimeType, name) }

    fun getTouchFeedback() = DeviceConfig.get(context).tapFeedback

    /**
     * Whether preset flows run, read only on builds that let the user turn them off
     * ([BuildEnv.hasFlowsToggle]); on unless set to "false".
     */
    fun isFlowsEnabled(): Boolean = !getString(FLOWS_ENABLED_KEY).equals("false", true)

    /**
     * The group of the files the app itself serves
     */
    fun getResourceRoot(): String = context.packageName

    /**
     * The featured items of the registered featured configs, as their remote values
     */
    fun getFeaturedItems(): List<String> = FeaturedConfigs.getValues()
}
