package org.lansaza.config

import android.annotation.SuppressLint
import android.content.Context
import android.os.Environment
import java.io.File
import java.util.HashSet
import java.util.UUID
import kotlin.math.max
import org.lansaza.config.provider.LocalConfigClient
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.isPackageInstalled
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.extensions.nullIfBlank
import org.lansaza.lib.options.TapFeedback
import org.lansaza.lib.utils.JsonUtils
import org.lansaza.lib.utils.AppUtils
import org.lansaza.lib.utils.ScreenUtils
import org.lansaza.lib.utils.LazyWithArg

/**
 * Class holding different information on the current device in which Kustom is running.
 */
class DeviceConfig private constructor(context: Context) : LocalConfigClient(context, true) {

    private var cachedCalendars: Array<String>? = null

    /**
     * Returns if the current device is running MiUI
     */
    val isMiUi: Boolean by lazy {
        this.context.isPackageInstalled("com.miui.home") || this.context.isPackageInstalled("com.miui.system")
    }

    /**
     * Max bitmap pixel size recommended based on the current screen size
     */
    val maxBitmapPixelSize: Int by lazy {
        // The screen width is floored at 1080 and squared, then doubled: a 720px screen gives
        // 1080*1080*2 = 2,332,800, and a 1440px screen gives 4,147,200.
        val w = max(1080, ScreenUtils.getScreenWidth(this.context))
        w * w * 2
    }

    /**
     * A better default value for bitmap width / height, it is calculated as twice the width of the
     * current screen
     */
    val defaultMaxBitmapWidthHeight: Int by lazy {
        ScreenUtils.getScreenWidth(this.context) * 2
    }

    val localContentProviderAuthority: String by lazy {
        "%s.provider".format(this.context.packageName)
    }

    /**
     * Returns if the given player has been selected in the settings or, when no player
     * is selected, if its package can be found on the device
     */
    fun isPlayerInstalled(playerPackage: String?): Boolean {
        // Use the player setting when set, otherwise look the package up
        if (playerPackage != null && playerPackage.isNotBlank()) {
            // An empty selection becomes null, so the elvis falls back to the package lookup; once
            // any player is selected, only the selection counts.
            val players = playerPackages.ifEmpty { null }
            return players?.contains(playerPackage)
                ?: !AppUtils.getVersionName(context, playerPackage).isNullOrBlank()
        }
        // A null or blank package is never reported as installed.
        return false
    }

    /**
     * The public folder that presets are exported to and loaded from, null while the external
     * storage is not mounted.
     */
    fun storageRoot(): File? =
        kustomPublicFolder.takeIf { Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED }

    /**
     * The storage root and the calendars are computed again on their next read.
     */
    override fun invalidateCache() {
        externalStorageDir = null
        cachedCalendars = null
    }

    /**
     * Scale factor picked from the screen density
     */
    val defaultScaleFactor: Float
        get() {
            val density = ScreenUtils.getScreenDensity(context)
            // Density above 960 gives 4, above 480 gives 3, otherwise 2; for example 640 gives
            // 3.0, and exactly 480 gives 2.0.
            return if (density > 960) 4.0F else if (density > 480) 3.0F else 2.0F
        }

    /**
     * Returns user defined calendars
     */
    val calendars: Array<String>
        get() {
            // Parsed once and kept until invalidateCache; requireNoNulls throws if the stored
            // array holds a null entry.
            if (cachedCalendars == null) {
                val json = getString(calendarsKey, "")
                cachedCalendars = JsonUtils.parseStringArray(json).requireNoNulls()
            }
            return cachedCalendars ?: kotlin.emptyArray()
        }

    /**
     * Returns the set of the selected player packages
     */
    val playerPackages: HashSet<String>
        get() {
            // Read fresh on every access; entries are trimmed and blank ones dropped, so " a, ,b"
            // gives {a, b}.
            val packList = getString(playerKey, "")
                .split(",")
                .mapNotNull { it.trim().nullIfBlank() }
            return packList.toHashSet()
        }

    /**
     * Returns the selected tap feedback
     */
    val tapFeedback: TapFeedback
        get() {
            val value = getString(tapFeedbackKey, "VIBRATE")
            // A missing or unknown stored name falls back to VIBRATE instead of throwing.
            try {
                return TapFeedback.valueOf(value)
            } catch (ex: IllegalArgumentException) {
                return TapFeedback.VIBRATE
            }
        }

    /**
     * Generates or fetches a GUID stored in the settings
     */
    @get:Synchronized
    val guid: String
        get() {
            // The getter is synchronized so two first callers cannot each generate and store a
            // different id.
            var guid = getString(guidKey, "")
            if (guid.isEmpty()) {
                guid = UUID.randomUUID().toString()
                putString(guidKey, guid)
            }
            return guid
        }

    companion object : LazyWithArg<DeviceConfig, Context>(::DeviceConfig) {

        private var externalStorageDir: File? = null

        @get:SuppressLint("SdCardPath")
        private val storageRoot: File?
            get() {
                // Only a mounted directory is cached; while storage is unmounted the fixed
                // fallback path is returned and the state is checked again on the next access.
                return externalStorageDir ?: run {
                    val state = Environment.getExternalStorageState()
                    if (state == Environment.MEDIA_MOUNTED) {
                        externalStorageDir = Environment.getExternalStorageDirectory()
                        externalStorageDir
                    } else {
                        KLog.warn(DeviceConfig.logTag, "Unable to get external storage dir, state: $state")
                        File("/sdcard")
                    }
                }
            }

        /**
         * Gets the main directory where Kustom will store all the public resources
         */
        val kustomPublicFolder: File
            get() = File(storageRoot, "Kustom")

        /**
         * Returns the absolute path of the main kustom directory
         */
        val kustomPublicFolderPath: String
            get() = kustomPublicFolder.absolutePath

        const val playerKey = "settings_player"
        const val calendarsKey = "settings_calendars"
        const val tapFeedbackKey = "settings_tapfeedback"
        const val guidKey = "settings_guid"
    }
}
