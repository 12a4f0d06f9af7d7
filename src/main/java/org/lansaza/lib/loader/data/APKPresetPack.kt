/*
 * Models a preset pack served from an installed APK's assets, covering the host app itself and, as
 * child packs, each asset subfolder. scan queries content providers for an intent action and
 * builds one top-level pack per provider, plus one for the app. It then adds child packs for
 * subfolders and keeps only the packs whose own folder holds an asset matching the filter.
 * listPresets turns a pack's matching assets into APKPresetEntry objects. storedUpdateTime is
 * raised by checkUpdated and goes into every Uri built for the pack.
 */
package org.lansaza.lib.loader.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.getPackageUpdateTime
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.remoteconfig.RemoteConfig
import org.lansaza.lib.utils.AppUtils

class APKPresetPack : PresetPack {
    val packageName: String
    val authority: String
    /**
     * Null for top-level packs; scan sets it to the enclosing pack for subfolder packs.
     */
    private val parent: APKPresetPack?
    private val title: String
    private val description: String
    private val priority: Int
    private val folder: String
    private val flags: Int
    /**
     * Null until getLastUpdateTime first asks the package manager.
     */
    private var cachedLastUpdateTime: Long? = null
    /**
     * Starts at 0, so the first checkUpdated call returns true whenever the package reports a
     * positive update time.
     */
    var storedUpdateTime: Long = 0

    constructor(
        context: Context,
        pkg: String,
        authority: String,
        folder: String,
        parent: APKPresetPack?,
        license: License,
        flags: Int = 0
    ) : super(parent, license) {
        this.parent = parent
        this.packageName = pkg
        this.authority = authority
        this.folder = folder
        this.flags = flags
        title = AppUtils.getStringResource(context, pkg, "kustom_pack_title")
        description = AppUtils.getStringResource(context, pkg, "kustom_pack_description")

        // The app's own pack starts at -95 and any other pack at -100. Ten is added only when the
        // license is paid and not enabled, so a paid pack from another package for a user without
        // an enabled license ends at -90.
        priority = (if (context.packageName == pkg) -95 else -100).let {
            if (license.enabled || !license.paid) it else it + 10
        }
    }

    override fun getLastUpdateTime(context: Context): Long {
        // Packages under "org.lansaza." always report 0. Others are looked up once and cached. The
        // lookup throws if the package is not installed.
        if (packageName.startsWith("org.lansaza.")) {
            return 0
        } else {
            // Copied into a local val so the null check applies to a value that cannot change
            // between the check and the return.
            val lastUpdateTime = cachedLastUpdateTime
            if (lastUpdateTime == null) {
                @Suppress("DEPRECATION")
                val newLastUpdateTime = context.packageManager
                    .getPackageInfo(packageName, 0).lastUpdateTime
                cachedLastUpdateTime = newLastUpdateTime
                return newLastUpdateTime
            } else {
                return lastUpdateTime
            }
        }
    }

    override fun getParent(): APKPresetPack? {
        return parent
    }

    override fun getResourceUri(context: Context): String {
        return ResStreamUri.fromResource(packageName, flags).toString()
    }

    fun getSubtitle(context: Context): String {
        return ""
    }

    override fun getDescription(context: Context): String {
        return description
    }

    override fun priority(): Int {
        return priority
    }

    override fun getTitle(context: Context): String {
        return title
    }

    /**
     * A getter, not a stored value, so every read picks up the current storedUpdateTime; the file
     * part is empty.
     */
    override val uri: Uri
        get() = PresetSourceUri.parser(
            authority,
            packageName,
            "",
            storedUpdateTime
        ).toUri()

    fun checkUpdated(context: Context): Boolean {
        val updateTime = context.getPackageUpdateTime(packageName)
        // The stored time only moves forward; an equal or older time returns false and leaves it
        // unchanged.
        if (storedUpdateTime < updateTime) {
            storedUpdateTime = updateTime
            return true
        }
        return false
    }

    override fun listPresets(context: Context, filter: PresetEntry.Filter): List<PresetEntry> {
        // Each name already carries the folder prefix, for example "presets/a", and becomes the
        // entry's file.
        return listAssets(
            context,
            packageName,
            folder,
            filter
        )
            .map { APKPresetEntry(this, it) }
            .toList()
    }

    companion object {
        fun scan(
            context: Context,
            folder: String,
            provider: String,
            filter: PresetEntry.Filter,
            proUser: Boolean
        ): List<PresetPack> {
            val pm = context.packageManager
            // Providers that answer the intent action named by provider.
            val providers = pm.queryIntentContentProviders(Intent(provider), 0)
            // The host app's own pack is never marked paid, and its authority is the package name
            // plus ".provider".
            val current = APKPresetPack(
                context = context,
                pkg = context.packageName,
                authority = "${context.packageName}.provider",
                folder = folder,
                parent = null,
                license = License(enabled = proUser, paid = false)
            )
            // Pipeline: provider packs, then the app's pack appended last, each followed by its
            // subfolder children. The final filter drops every pack whose own folder has no asset
            // matching the filter, so a parent may be dropped while its children remain.
            return providers
                .asSequence()
                .map { it?.providerInfo?.authority to it?.providerInfo?.packageName }
                .filterNot { it.first == null || it.second == null }
                .mapNotNull { info ->
                    info.first?.let { authority ->
                        val pkg = info.second!!
                        APKPresetPack(
                            context = context,
                            pkg = pkg,
                            authority = authority,
                            folder = folder,
                            parent = null,
                            license = License(
                                enabled = proUser,
                                paid = RemoteConfig.isPaidPack(context, pkg)
                            )
                        )
                    }
                }
                .plus(current)
                .map {
                    // Children inherit the parent's package, authority and license, but flags fall
                    // back to 0.
                    listOf(it).plus(
                        listAssets(
                            context,
                            it.packageName,
                            it.folder,
                            object : PresetEntry.Filter {
                                override fun matches(name: String): Boolean {
                                    // Names without a dot are taken as subfolders; "dark" counts,
                                    // "x.json" does not.
                                    return !name.contains('.') && name.isNotEmpty()
                                }
                            }
                        ).map { sub ->
                            APKPresetPack(
                                context = context,
                                pkg = it.packageName,
                                authority = it.authority,
                                folder = sub,
                                parent = it,
                                license = it.license
                            )
                        }
                    )
                }
                .flatten()
                .filter { pack ->
                    listAssets(
                        context,
                        pack.packageName,
                        pack.folder,
                        filter
                    ).isNotEmpty()
                }
                .toList()
        }

        private fun listAssets(
            context: Context,
            packageName: String,
            folder: String,
            filter: PresetEntry.Filter
        ): List<String> {
            // Any exception, such as a package that cannot be resolved, is logged and turns into
            // an empty list.
            return try {
                context
                    .createPackageContext(packageName, Context.CONTEXT_RESTRICTED)
                    ?.assets
                    ?.list(folder)
                    ?.filter {
                        // Empty names and names containing '/' are skipped before the caller's
                        // filter is consulted.
                        it.isNotEmpty() &&
                        !it.contains('/') &&
                        filter.matches(it)
                    }
                    ?.map{ "$folder/$it" }
                    ?.toList()
                    ?.also {
                        KLog.debug(logTag(), "Found ${it.size} entries in $packageName/$folder")
                    }
            } catch (e: Exception) {
                KLog.warn(logTag(), "Unable to list provider $packageName/$folder", e)
                // A null at any step of the safe-call chain also ends in an empty list.
                null
            } ?: emptyList()
        }
    }
}
