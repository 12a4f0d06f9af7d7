/*
 * Builds the list of preset spaces shown to the user: an optional notification section followed by
 * entries for the build's variant type. Each PresetSpace is keyed by an EnvConfig. Its title and
 * description come from readPresetInfo, which parses the stored "config" entry, with string
 * resources as fallback, and hasConfigFile decides whether that entry exists. loadSpaces is
 * annotated WorkerThread and performs these config reads synchronously.
 */
package org.lansaza.lib.loader

import android.content.Context
import androidx.annotation.WorkerThread
import java.util.LinkedList
import org.lansaza.R
import org.lansaza.config.BuildEnv
import org.lansaza.config.EnvConfig
import org.lansaza.config.PresetUris
import org.lansaza.config.WatchConfig
import org.lansaza.config.WidgetConfig
import org.lansaza.config.provider.LocalConfigProvider
import org.lansaza.config.variants.PresetVariant
import org.lansaza.config.variants.VariantType
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.capitalized
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.render.PresetInfo
import org.lansaza.lib.loader.data.PresetSpace
import org.lansaza.lib.loader.data.SectionHeader
import org.lansaza.lib.loader.data.SpaceItem
import org.lansaza.storage.SpaceStore

object SpaceLoader {

    @WorkerThread
    fun loadSpaces(context: Context): List<SpaceItem> {
        val itemList = LinkedList<SpaceItem>()
        // The notification section, made of a header and its spaces, is added only when
        // loadHomePresets finds at least one stored config.
        loadHomePresets(context).takeIf { it.isNotEmpty() }?.let {
            itemList.add(SectionHeader(PresetVariant.notification.labelRes()))
            itemList.addAll(it)
        }
        // The variant header appears only after a notification section, so a build with no
        // notification config lists its variant spaces with no header at all.
        if (itemList.isNotEmpty()) {
            itemList.add(SectionHeader(BuildEnv.variantType().presetVariant.labelRes()))
        }
        // Lockscreen and wallpaper always add exactly one space, even without a stored config,
        // while widget and watchface add as many as their sources report, possibly none.
        when (BuildEnv.variantType()) {
            VariantType.lockscreen -> itemList.add(createLockscreenPreset(context))
            VariantType.wallpaper -> itemList.add(createWallpaperPreset(context))
            VariantType.widget -> itemList.addAll(createWidgetPresets(context))
            VariantType.watchface -> itemList.addAll(createWatchfacePresets(context))
        }
        return itemList
    }

    private fun loadHomePresets(context: Context): List<PresetSpace> {
        // Only index 1 is checked, so the result is either empty or one space, and hasConfig can
        // be hard-coded true because the filter already required a stored config.
        return listOf(1)
            .map { EnvConfig(PresetVariant.notification, it) }
            .filter { hasConfigFile(context, it) }
            .map {
                val info = readPresetInfo(context, it)
                PresetSpace(
                    spaceId = it,
                    label = info?.title ?: context.getString(R.string.notification_channel_name),
                    info = info?.description ?: "",
                    hasConfig = true,
                    styleUri = PresetUris.styleUri(context, it)
                )
            }
    }

    private fun createLockscreenPreset(context: Context): PresetSpace {
        val variant = PresetVariant.lockscreen
        // Index 0 is the single lockscreen slot, and hasConfig reports whether anything is stored
        // there.
        val presetId = EnvConfig(variant, 0)
        val presetInfo = readPresetInfo(context, presetId)

        return PresetSpace(
            spaceId = presetId,
            label = presetInfo?.title ?: context.getString(R.string.preset_variant_lockscreen_name),
            info = presetInfo?.description ?: "",
            hasConfig = hasConfigFile(context, presetId),
            styleUri = PresetUris.styleUri(context, presetId)
        )
    }

    private fun createWallpaperPreset(context: Context): PresetSpace {
        val variant = PresetVariant.wallpaper
        val presetId = EnvConfig(variant, 0)
        val presetInfo = readPresetInfo(context, presetId)

        return PresetSpace(
            spaceId = presetId,
            label = presetInfo?.title ?: context.getString(R.string.preset_variant_wallpaper_name),
            info = presetInfo?.description ?: "",
            hasConfig = hasConfigFile(context, presetId),
            styleUri = PresetUris.styleUri(context, presetId)
        )
    }

    /**
     * Any reported size of zero or below counts as no config.
     */
    private fun hasConfigFile(context: Context, spaceId: EnvConfig): Boolean {
        return LocalConfigProvider.getConfigSize(
            context,
            "config",
            spaceId.configId()
        ) > 0
    }

    private fun createWatchfacePresets(context: Context): List<PresetSpace> {
        val watchConfig = WatchConfig.getInstance(context)
        return SpaceStore.getSpaces(context)
            .filter { it.variant() == PresetVariant.watchface }
            .map {
                val presetInfo = readPresetInfo(context, it)
                // Only the default space and the active one are editable
                val isLocked = it.index != 0 && it.index != watchConfig.activeSpace
                PresetSpace(
                    spaceId = it,
                    label = "${presetInfo?.title?.capitalized()
                        ?: context.getString(R.string.preset_variant_watchface_name)} ${it.index}",
                    info = presetInfo?.description ?: if (watchConfig.activeSpace == it.index) {
                        context.getString(R.string.loader_active_space)
                    } else ""
                    , hasConfig = hasConfigFile(context, it),
                    styleUri = PresetUris.styleUri(context, it),
                    readOnly = isLocked
                )
            }
    }

    private fun createWidgetPresets(context: Context): List<PresetSpace> {
        return WidgetConfig.fetchWidgetIds(context)
            .map {
                val widgetInfo = WidgetConfig.widgetInfoFor(context, it)
                // The id is built from widgetInfo.widgetId rather than the fetched value it.
                val id = EnvConfig(PresetVariant.widget, widgetInfo.widgetId)
                PresetSpace(
                    spaceId = id,
                    label = widgetInfo.title,
                    info = String.Companion.format(
                        "Size: %dpx x %dpx\nGrid: %d x %d",
                        widgetInfo.widthPx, widgetInfo.heightPx, widgetInfo.gridColumns, widgetInfo.gridRows
                    ),
                    hasConfig = hasConfigFile(context, id),
                    styleUri = PresetUris.styleUri(context, id)
                )
            }
    }

    private fun readPresetInfo(context: Context, spaceId: EnvConfig): PresetInfo? {
        // A missing config gives null through the safe call, and use closes the opened stream once
        // PresetInfo is built.
        return try {
            LocalConfigProvider.openConfig(
                context,
                "config",
                spaceId.configId()
            )?.use { PresetInfo.Builder(it).build() }
        } catch (e: Exception) {
            KLog.warn(logTag(), "Unable to read preset info")
            null
        }
    }

}
