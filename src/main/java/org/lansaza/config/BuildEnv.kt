/*
 * A single object of fixed build switches, reached from Java through @JvmStatic methods and
 * through get or getInstance, which both return the object itself. Most switches are constants;
 * the rest derive from isReleaseBuild and the variant type, so debug, strict mode, crash reporting
 * and log level all follow from that one flag, and the watch checks from the lockscreen variant.
 * Only isEditorProcess and openStoreUri look at the running device.
 */
package org.lansaza.config

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import org.lansaza.config.variants.PresetVariant
import org.lansaza.config.variants.VariantType
import org.lansaza.lib.KLog

/**
 * What this build of the app is: a release build of the lock screen, for a phone. Every switch
 * here is fixed when the app is built; none can be changed while it runs.
 */
object BuildEnv {

    /**
     * The store flavour the build is made for.
     */
    enum class Flavor {
        PLAY;

        fun supportsBatteryOptimization(): Boolean = true
    }

    val flavor = Flavor.PLAY

    /**
     * Every debug switch derives from this: with true, isDebugBuild, debug and isStrictModeEnabled
     * are false and crash reporting is on.
     */
    val isReleaseBuild: Boolean = true

    /**
     * variant, defaultVariant and environment all give the preset variant of the lockscreen type.
     */
    val variant: PresetVariant
        get() = variantType().presetVariant

    val defaultVariant: PresetVariant
        get() = variant

    val environment: PresetVariant
        get() = variant

    val debug: Boolean
        get() = isDebugBuild()

    @JvmStatic
    fun get(): BuildEnv = this

    @JvmStatic
    fun getInstance(): BuildEnv = this

    @JvmStatic
    fun variantType(): VariantType = VariantType.lockscreen

    @JvmStatic
    fun isDebugBuild(): Boolean = !isReleaseBuild

    @JvmStatic
    fun isDebug(): Boolean = isDebugBuild()

    @JvmStatic
    fun isDevBuild(): Boolean = false

    @JvmStatic
    fun isTestBuild(): Boolean = false

    @JvmStatic
    fun isExperimental(): Boolean = false

    @JvmStatic
    fun isTargetBuild(): Boolean = false

    /**
     * Returns a log level: Log.INFO (4) in this release build, Log.VERBOSE (2) in a debug one.
     */
    @JvmStatic
    /** The log level KLog starts at: everything in debug builds, info and above otherwise. */
    fun isDebugLogEnabled(): Int = if (isDebugBuild()) android.util.Log.VERBOSE else android.util.Log.INFO

    @JvmStatic
    fun isStrictModeEnabled(): Boolean = isDebugBuild()

    @JvmStatic
    fun isCrashReportingEnabled(): Boolean = isReleaseBuild

    @JvmStatic
    fun isLowMemory(): Boolean = false

    /**
     * The variant type is lockscreen, so this and the two checks built on it are false.
     */
    @JvmStatic
    fun isWatch(): Boolean = variantType() == VariantType.watchface

    @JvmStatic
    fun isRoundPreviewDefault(): Boolean = isWatch()

    @JvmStatic
    fun showsWhenNonInteractive(): Boolean = isWatch()

    @JvmStatic
    fun hasFlowsToggle(): Boolean = false

    @JvmStatic
    fun isNoParallelRenderDefault(): Boolean = false

    /**
     * The lock screen runs in a service that a foreground notification keeps alive.
     */
    @JvmStatic
    fun isForegroundNotificationRequired(): Boolean = true

    @JvmStatic
    fun isAutoNotificationSupported(): Boolean = false

    @JvmStatic
    fun isBackgroundLocationRequired(): Boolean = true

    @JvmStatic
    fun isPhoneStateRequired(): Boolean = true

    /**
     * A build that is pro whatever was bought: none is.
     */
    @JvmStatic
    fun isProBuild(): Boolean = false

    @JvmStatic
    fun isForcePro(): Boolean = false

    @JvmStatic
    fun isForceFree(): Boolean = false

    @JvmStatic
    fun isPrimaryBillingEnabled(): Boolean = true

    /**
     * The product that unlocks pro.
     */
    @JvmStatic
    fun proSku(): String = "pro"

    /**
     * The lowest release still supported; 0 turns the check off.
     */
    @JvmStatic
    fun getMinRelease(): Int = 0

    /**
     * The editor runs in the app's main process, the lock screen service in its own.
     */
    @JvmStatic
    fun isEditorProcess(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.P || Application.getProcessName() == context.getString(R.string.process_editor)

    /**
     * isEditorProcess, called here, treats every process as the editor before Android P, which
     * lacks Application.getProcessName; from P on only the process named by the process_editor
     * string counts.
     */
    @JvmStatic
    fun isEditor(context: Context): Boolean = isEditorProcess(context)

    /**
     * E.g. package a.b gives the authority a.b.fileprovider.
     */
    @JvmStatic
    fun getFileProviderAuthority(context: Context): String = "${context.packageName}.fileprovider"

    /**
     * Opens the store page of the given package.
     */
    @JvmStatic
    fun openStoreUri(context: Context, pkg: String) {
        try {
            // With no app for the store's uri, a warning is logged instead of the exception
            // escaping.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")))
        } catch (e: ActivityNotFoundException) {
            KLog.warn("BuildEnv", "No store to open $pkg", e)
        }
    }
}
