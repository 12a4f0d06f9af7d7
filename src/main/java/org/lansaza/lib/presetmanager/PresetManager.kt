/*
 * Runs all preset work on one coroutine worker: callers pass PresetRequest objects to
 * queueRequest, and a GlobalScope collector takes them one at a time and publishes a state for
 * each on the state flow. IO requests load a preset, either from the space's config stream or from
 * a KFile archive, or write the active preset back to config. Update requests apply UpdateFlags to
 * the active preset's root layer. The worker and the public getters share the active preset and a
 * module lookup cache. A load replaces the preset and clears the cache, and getModule refills the
 * cache lazily.
 */
package org.lansaza.lib.presetmanager

import android.content.Context
import android.graphics.Rect
import java.io.BufferedOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.lansaza.config.SpaceId
import org.lansaza.config.WidgetConfig
import org.lansaza.config.provider.LocalConfigProvider
import org.lansaza.config.variants.PresetVariant
import org.lansaza.lib.ContextProvider
import org.lansaza.lib.KContext
import org.lansaza.lib.KFile
import org.lansaza.lib.KFileManager
import org.lansaza.lib.KLog
import org.lansaza.lib.PresetCacheManager
import org.lansaza.lib.UpdateFlags
import org.lansaza.lib.caching.KFileDiskCache
import org.lansaza.lib.content.request.RequestManager
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.extensions.scaleToFit
import org.lansaza.lib.presetmanager.PresetManagerStateType.ERROR
import org.lansaza.lib.presetmanager.PresetManagerStateType.NO_PRESET
import org.lansaza.lib.presetmanager.PresetManagerStateType.READY
import org.lansaza.lib.render.Preset
import org.lansaza.lib.render.PresetException
import org.lansaza.lib.render.PresetInfo
import org.lansaza.lib.render.PresetSerializer
import org.lansaza.lib.render.RenderModule
import org.lansaza.lib.utils.ScreenUtils
import org.lansaza.lib.utils.LazyWithArg

/**
 * Class responsible for:
 * - Holding the active preset (background thread)
 * - Handling updates of modules for the active preset (background thread)
 * - Handling loading/saving of presets (background thread)
 * - Supply modules from cache for getModule(id)
 *
 */
class PresetManager private constructor(c: Context) : BasePresetManager(c.applicationContext) {

    /**
     * Set only after loadPreset succeeds, so a failed load keeps the previous preset. While it is
     * null, updates apply nothing and getModule returns null.
     */
    private var preset: Preset? = null

    /**
     * A default Channel has no buffer, so each send waits until the collector takes the request.
     */
    private val requestChannel: Channel<PresetRequest> = Channel()

    /**
     * Stays NOT_INITIALIZED until the worker publishes the first pending or result state.
     */
    private val mutableState: MutableStateFlow<PresetManagerState> = MutableStateFlow(PresetManagerState(PresetManagerStateType.NOT_INITIALIZED))
    val state: StateFlow<PresetManagerState> = mutableState

    private val cache: KFileDiskCache by lazy { KFileDiskCache.get(context) }
    private val fileManager: KFileManager = KFileManager.Builder(context).build()
    /**
     * Maps a module id to the module found in the active preset. It is cleared on load and on
     * reset, so entries never outlive the layer tree they came from.
     */
    private val moduleCache: ConcurrentHashMap<String, RenderModule> = ConcurrentHashMap()

    init {
        GlobalScope.launch {
            requestChannel.receiveAsFlow().flowOn(Dispatchers.IO).collect {
                // The request's pending state goes out before the work starts, so observers see it
                // while the request is being handled.
                it.pendingState?.let { state -> mutableState.emit(state) }
                when (it) {
                    is IoRequest -> {
                        KLog.d(this@PresetManager.logTag, "Processing IO request $it")
                        mutableState.emit(handleIoRequest(it))
                    }
                    is PresetUpdateRequest -> {
                        // The result is EMPTY when there is no preset or no layer changed, yet
                        // READY is still emitted with those flags.
                        val updateFlags = applyUpdateFlags(it.updateFlags)
                        mutableState.emit(PresetManagerState(READY, updateFlags = updateFlags))
                    }
                }
            }
        }

    }

    /**
     * Opens the preset stream twice. The first pass only chooses the file manager used to resolve
     * assets: the archive itself when a KFile URI is given, or else the archive named in the
     * PresetInfo header, which is first preloaded into the disk cache. If neither applies,
     * presetInfo is null and the provider falls back to this manager's own file manager.
     */
    @Throws(PresetNotConfiguredException::class, IOException::class)
    private fun loadPreset(spaceId: SpaceId, presetArchive: String?): Preset {
        val presetInfo = openPresetStream(spaceId, presetArchive).use {
            if (KFile.isKfileUriString(presetArchive)) {
                KFileManager.Builder(context).withPath(presetArchive).build()
            } else {
                PresetInfo.Builder(it).build().archive
                    .takeIf { path -> KFile.isKfileUriString(path) }
                    ?.let { path ->
                        val file = KFile.Builder(path).build()
                        cache.preload(context, file)
                        KFileManager.Builder(context).withFile(file).build()
                    }
            }
        }
        // For an archive, the variant's preset file name points to the entry inside it. When this
        // stays null, openPresetStream reads the config stream instead.
        val internalPresetPath = if (presetArchive != null && KFile.isKfileUriString(presetArchive)) { KFile.Builder(presetArchive).build()?.variant?.presetFileName } else null

        return openPresetStream(spaceId, presetArchive, internalPresetPath).use {
            // The render state is built once per load, and the provider returns that same instance
            // on every call.
            val internalPreset = Preset(object : ContextProvider(this) {
                private val renderInfo = buildContext(spaceId)
                override fun getCanvasSize(): KContext.RenderState {
                    return renderInfo
                }

                override fun getFileManager(): KFileManager {
                    return presetInfo ?: this@PresetManager.fileManager
                }

            }, it)
            // Only presets loaded from an archive are rescaled. Presets read back from config keep
            // their stored scale.
            if (KFile.isKfileUriString(presetArchive)) {
                scalePresetToFit(internalPreset, spaceId)
            }

            // An INITIAL update comes first. Requests already queued in RequestManager are then
            // drained into a fresh flag set and applied in a second update.
            internalPreset.rootLayer.update(UpdateFlags.INITIAL)

            val modulesFlags = UpdateFlags()
            RequestManager.drainQueue(context, modulesFlags)

            internalPreset.rootLayer.update(modulesFlags)
            return@use internalPreset
        }
    }

    private fun scalePresetToFit(preset: Preset, spaceId: SpaceId) {
        val context = preset.rootLayer.getKContext().renderState
        val presetSize = preset.info
        if (!spaceId.variant.supportsScaling || !presetSize.hasScreenSize()) {
            return
        }
        // When release is below 315000000, the preset is first scaled from its larger side to
        // maxSize: for example, maxSize 1080 and a 540x720 preset give 1080/720 = 1.5. Otherwise
        // the factor is 1. The fitted scale is then multiplied by this factor and by 0.98.
        val scalePreset = if (presetSize.release < 315000000) (context.maxSize.toFloat() / presetSize.width.coerceAtLeast(presetSize.height)) else 1f
        // Fit into the canvas, leaving a small margin
        val scale = Rect(0, presetSize.height, presetSize.width, 0).scaleToFit(
            Rect(0, context.heightValue, context.widthValue, 0)
        ) * scalePreset * 0.98f
        // Only the log depends on scale differing from 1; setScaleValue is applied either way.
        if (scale != 1f) {
            KLog.i(logTag, "Scaling preset to fit boundaries: ${presetSize.width}x${presetSize.height} into ${context.widthValue}x${context.heightValue} = $scale")
        }
        context.setScaleValue(scale)
    }


    /**
     *
     * This method runs in the worker thread
     *
     */
    private fun handleIoRequest(request: IoRequest): PresetManagerState {
        KLog.i(logTag, request.toString())

        return when (request) {
            is LoadPresetRequest -> {
                try {
                    preset = loadPreset(request.spaceId, request.archive)
                    moduleCache.clear()
                    PresetManagerState(READY)
                } catch (e: PresetNotConfiguredException) {
                    PresetManagerState(NO_PRESET, e.message)
                } catch (e: Exception) {
                    PresetManagerState(ERROR, e.localizedMessage)
                }
            }

            is FileReadRequest -> handleIoRequest(LoadPresetRequest(request.spaceId, null))

            is FileWriteRequest -> {
                try {
                    openConfigOutput(request.spaceId)?.use {
                        // Nothing is written if no output stream opens or no preset is loaded, yet
                        // the result is still READY.
                        preset?.let { p -> writePreset(p, it) }
                    }
                    PresetManagerState(READY)
                } catch (e: Exception) {
                    PresetManagerState(ERROR, e.localizedMessage)
                }
            }

            else -> PresetManagerState(ERROR, "Unknown IO Request")
        }
    }

    @Throws(PresetException::class, IOException::class)
    private fun writePreset(preset: Preset, stream: OutputStream) {
        // An already-buffered stream is used as it is. Closing the buffer through use also closes
        // the underlying stream.
        val ios = (stream as? BufferedOutputStream) ?: BufferedOutputStream(stream,  8192)
        // Auto close
        ios.use {
            val layerModule = preset.rootLayer
            PresetSerializer.Builder(layerModule, preset.info, ios)
                .setInternalIdEnabled(true)
                .setArchiveEnabled(false)
                .setDefaultsEnabled(false)
                .build()
                .write()
        }
    }

    /**
     * This method applies a set of flags to the
     * active preset and return the flags that can
     * be really applied (some flags are discarded if no update
     * happens)
     */
    private fun applyUpdateFlags(requestFlags: UpdateFlags): UpdateFlags {
        // Request flags are merged, then computeChanges weighs them against the preset's own flags
        // and the time since lastUpdate. The merged set counts as applied only if the root layer
        // reports a change.
        var appliedFlags = UpdateFlags.EMPTY

        val activePreset = this.preset ?: return appliedFlags

        // Apply flags
        val updateFlags = UpdateFlags()
        val now = DateTime()
        updateFlags.add(requestFlags)
        updateFlags.computeChanges(context, activePreset.updateFlags, now, lastUpdate)

        val layer = activePreset.rootLayer

        // Update all
        if (layer?.update(updateFlags) == true) {
            appliedFlags = updateFlags
        }
        // lastUpdate moves forward even when nothing was applied.
        lastUpdate = now

        if (!appliedFlags.isEmpty) {
            // The preset cache is marked dirty and notified only when some flag was actually
            // applied.
            PresetCacheManager.getInstance().markDirty(context)
            PresetCacheManager.getInstance().notifyChanged(context)
        }

        return appliedFlags
    }

    @Throws(IOException::class)
    private fun openConfigInput(spaceId: SpaceId): InputStream? {
        // The config name comes from the space's variant and id, so each space reads and writes
        // its own entry.
        return LocalConfigProvider.openInputStream(context, "config", spaceId.variant.getConfigName(spaceId.id))
    }

    private fun openConfigOutput(spaceId: SpaceId): OutputStream? {
        return LocalConfigProvider.openOutputStream(context, "config", spaceId.variant.getConfigName(spaceId.id))
    }


    /**
     * With no archive, the config stream is read, and a missing config raises
     * PresetNotConfiguredException, which becomes NO_PRESET. A non-null archive must be a KFile
     * URI with presetPath appended; anything else, or a stream that won't open, raises
     * FileNotFoundException.
     */
    @Throws(IOException::class)
    private fun openPresetStream(spaceId: SpaceId, presetArchive: String?, presetPath: String? = null): InputStream {
        if (presetArchive == null) {
            val openConfigInputStream = openConfigInput(spaceId)
                ?: throw PresetNotConfiguredException("Archive: $presetArchive, path: $presetPath")
            return openConfigInputStream
        } else {
            val openStreamKFile = presetArchive.takeIf { KFile.isKfileUriString(it) }?.let { KFile.Builder(it).appendPath(presetPath) }?.build()?.openStream(context)?.inputStream
            val openConfigInputStream = openStreamKFile ?: throw FileNotFoundException("Unable to load from $presetArchive/$presetPath")
            return openConfigInputStream
        }
    }


    /**
     * Notifications get only their id. Widgets get their id, their pixel size from WidgetConfig
     * and a 1x1 grid. Any other variant uses the screen size.
     */
    private fun buildContext(spaceId: SpaceId): KContext.RenderState {
        val ctx = KContext.RenderState()
        when (spaceId.variant) {
            PresetVariant.notification -> ctx.setNotificationId(spaceId.id)
            PresetVariant.widget -> {
                ctx.setWidgetId(spaceId.id)
                val dimensions = WidgetConfig.widgetInfoFor(context, spaceId.id)
                ctx.setSize(dimensions.widthPx, dimensions.heightPx)
                ctx.setGridSize(1, 1)
            }
            else -> {
                val scrSize = ScreenUtils.getScreenSize(context, false)
                ctx.setSize(scrSize.x, scrSize.y)
            }
        }
        return ctx
    }

    @Throws(IOException::class)
    private fun checkConfigExists(spaceId: SpaceId): Boolean {
        val config = openConfigInput(spaceId)
        if (config != null) {
            config.close()
        }
        return config == null
    }

    fun getPreset(): Preset? = preset

    /**
     * The collector handles requests in sequence, so this send suspends until the worker has
     * finished the previous request and takes this one.
     */
    suspend fun queueRequest(request: PresetRequest) {
        requestChannel.send(request)
        if (request is IoRequest) {
            KLog.d(logTag, "Queued IO request $request")
        }
    }

    /**
     * A null id returns the root layer. Only successful lookups are cached, so an unknown id is
     * searched again on every call.
     */
    override fun getModule(id: String?): RenderModule? {
        val activePreset = preset ?: return null
        return if (id == null) {
            activePreset.rootLayer
        } else {
            moduleCache[id] ?: run {
                val module = activePreset.rootLayer.findModule(id)
                if (module != null) {
                    moduleCache[id] = module
                }
                module
            }
        }
    }

    /**
     * The preset itself is kept; only its layer state, the module cache and the KFileManager state
     * are reset.
     */
    override fun reset() {
        KFileManager.invalidate()
        moduleCache.clear()

        preset?.rootLayer?.reset()
    }

    override fun isAsync(): Boolean {
        return true
    }

    override fun getFileManager(): KFileManager {
        return fileManager
    }

    /**
     * The constructor is private, so instances come only through this companion, which is built on
     * the constructor and takes a Context.
     */
    companion object : LazyWithArg<PresetManager, Context>(::PresetManager)
}
