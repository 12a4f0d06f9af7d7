/*
 * Turns preset JSON holding a preset_info object and a preset_root object into a PresetInfo and an
 * inflated RootLayerModule, writes the tree back to settings storage, and grafts komponent files
 * into an existing layer. Every instance constructor ends in loadStream, which parses, inflates,
 * upgrades older formats and falls back to the preset_default root when anything fails. store()
 * depends on both fields being set: it serializes the root, records the archive, refreshes cached
 * resources and only then broadcasts a reload intent.
 */
package org.lansaza.lib.render;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;

import androidx.annotation.WorkerThread;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import resources.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.lansaza.config.variants.PresetVariant;
import org.lansaza.lib.AppSettings;
import org.lansaza.lib.EditorState;
import org.lansaza.lib.FeatureFlags;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KContext;
import org.lansaza.lib.KFile;
import org.lansaza.lib.KEnvType;
import org.lansaza.lib.KLog;
import org.lansaza.lib.ModuleResource;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.caching.KFileDiskCache;
import org.lansaza.lib.utils.AnalyticsTracker;
import org.lansaza.lib.utils.BitmapBlurUtils;
import org.lansaza.lib.utils.JsonUtils;

public class Preset {

    /**
     * The action and extra keys below are what store() puts on its reload broadcast, restricted to
     * this app's package.
     */
    public static final String actionReload = "org.lansaza.actions.RELOAD";
    public static final String actionRefresh = "org.lansaza.actions.REFRESH";
    public static final String extraUpdateFlags = "org.lansaza.extra.UPDATE_FLAGS";
    public static final String extraUpdateTag = "org.lansaza.extra.UPDATE_TAG";
    public static final String extraPresetArchive = "org.lansaza.extra.PRESET_ARCHIVE";
    public static final String extraPresetExternalLoad = "org.lansaza.extra.PRESET_EXTERNAL_LOAD";

    /**
     * Still written by store() when the render state has a non-zero id, so receivers read it
     * despite the deprecation.
     */
    @Deprecated
    public static final String extraWidgetId = "org.lansaza.extra.widgetId";
    public static final String extraNotificationId = "org.lansaza.extra.notificationId";

    private static final String logTag = KLog.tagFor(Preset.class);

    protected final static String keyPresetInfo = "preset_info";
    protected final static String keyPresetRoot = "preset_root";

    /**
     * A preset whose info version is below this is upgraded after inflation; for example, a
     * version 11 preset calls rootLayer.upgrade(11).
     */
    protected final static int latestVersion = 13;

    /**
     * Stays null only if a constructor returns without reaching loadStream, so getUpdateFlags and
     * getFeatureFlags fall back to the NONE values.
     */
    private RootLayerModule rootLayer = null;
    private PresetInfo info;


    @WorkerThread
    public Preset(KContext context) {
        KLog.info(logTag, "Loading new preset");
        Context androidContext = context.getAndroidContext();
        try {
            // The bundled empty preset is parsed like any other preset text; if the UTF-8
            // conversion throws, loadStream is never called and both fields stay null.
            String preset = androidContext.getString(R.string.preset_empty);
            loadStream(context, new ByteArrayInputStream(preset.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            KLog.error(logTag, "Unable to read preset", e);
        }

    }

    @WorkerThread
    public Preset(KContext context, EditorState state, ModuleResource resource) throws IOException {
        KLog.info(logTag, "Loading preset from: " + resource.getArchive() +
                ", thread: " + Thread.currentThread().getName());
        // The variant taken from the archive path picks both the preset file and the thumbnail
        // file opened below; IOException from either openStream call reaches the caller.
        PresetVariant variant = PresetVariant.fromArchivePath(resource.getArchive());
        loadStream(context, state.openStream(variant.getPresetFileName()));
        // Only when the info lacks a width or height and the environment allows varying screen
        // sizes does the portrait thumbnail's size fill it in, e.g. a 1080x1920 thumbnail gives
        // width 1080 and height 1920.
        if (info != null && !info.hasScreenSize() && KAppUtils.getEnvType().hasVariableScreenSize()) {
            Rect bitmapSize = new Rect();
            if (BitmapBlurUtils.readBitmapBounds(state.openStream(variant.getPortraitThumbFileName()), bitmapSize)) {
                info = new PresetInfo.Builder(info)
                        .setSize(bitmapSize.width(), bitmapSize.height())
                        .build();
            }
        }
    }

    @WorkerThread
    public Preset(KContext context, InputStream stream) {
        loadStream(context, stream);
    }

    @WorkerThread
    public Preset(KContext context, String path) {
        // The string is parsed as the preset JSON text itself, in the platform default charset,
        // rather than opened as a file.
        InputStream stream = IOUtils.toInputStream(path, Charset.defaultCharset());
        loadStream(context, stream);
    }

    @WorkerThread
    private void loadStream(KContext context, InputStream stream) {
        if (stream != null) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(stream));
                // A top-level value that is not an object throws here and is caught below, which
                // leads to the default-root fallback.
                JsonObject preset = KAppUtils.getGson().fromJson(reader, JsonElement.class).getAsJsonObject();
                JsonElement jsonInfo = preset.get(keyPresetInfo);
                // A missing preset_info yields null here, replaced by an empty info so getVersion
                // reads 0 and the upgrade below runs.
                info = KAppUtils.getGson().fromJson(jsonInfo, PresetInfo.class);
                if (info == null) {
                    info = new PresetInfo.Builder().build();
                }
                // A missing preset_root makes the next line throw, which the catch turns into the
                // fallback.
                JsonObject root = preset.getAsJsonObject(keyPresetRoot);
                // Marks the config so the inflater builds a RootLayerModule; any other module type
                // would fail the cast and be caught.
                root.addProperty("internal_type", "RootLayerModule");
                rootLayer = (RootLayerModule) new RenderModuleInflater(context)
                        .withParent(null)
                        .withConfig(root)
                        .withPresetInfo(info)
                        .buildModule();
                if (info.getVersion() < latestVersion) {
                    KLog.info(logTag, "Upgrading: v%d => v%d", info.getVersion(), latestVersion);
                    if (rootLayer != null) {
                        rootLayer.upgrade(info.getVersion());
                    }
                }
            } catch (Exception e) {
                KLog.error(logTag, "Unable to read preset", e);
            } finally {
                if (reader != null) {
                    try {
                        // Closing the reader also closes the caller's stream; close failures are
                        // ignored so they cannot discard a preset that already loaded.
                        reader.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // Reached when parsing failed or no stream was given. Info is reset as well, so an info
        // parsed before a later failure is discarded along with the broken root. preset_default is
        // a whole preset file, as LockscreenContext loads it; its root is used here.
        if (rootLayer == null) {
            JsonObject root = KAppUtils.getGson().fromJson(
                    context.getAndroidContext().getString(R.string.preset_default),
                    JsonElement.class).getAsJsonObject().getAsJsonObject(keyPresetRoot);
            info = new PresetInfo.Builder().build();
            rootLayer = new RootLayerModule(context, null, root, info);
        }
        // Called on both the parsed and the fallback root before the log line reads the update
        // flags, as store() does again before serializing.
        rootLayer.fillFlags(null, null, null);
        KLog.info(logTag, "RootModule created: " + getUpdateFlags());
    }

    /**
     * Refreshes the disk cache entry of each of the root's resources, once per cache id: an entry
     * that is missing or older than its source is fetched again.
     */
    private void refreshResourceCache() {
        ModuleResource[] modResources = rootLayer.getResources(false);
        Set<String> resIds = new HashSet<>();
        Context context = rootLayer.getKContext().getAndroidContext();
        KFileDiskCache cache = KFileDiskCache.getInstance(context);
        for (ModuleResource res : modResources) {
            KFile file = new KFile.Builder(res.toUriString()).build();
            // HashSet.add returns false for an id already seen, so several resources resolving to
            // one file fetch it only once.
            if (resIds.add(file.getUniqueId())) {
                cache.getCachedFile(context, file, true);
            }
        }

    }

    /**
     * Reads a komponent file from the resource archive, wraps its root in a KomponentModule,
     * upgrades it from its saved version and adds it to layer at index (-1 appends it, as
     * {@link LayerModule#addModule(RenderModule, int)} does). A file without preset_root
     * attaches nothing and does not fail. Any exception is rethrown as a PresetException that
     * carries only the message.
     */
    public static void attachKomponent(Context context, ModuleResource resource, LayerModule layer, int index) throws PresetException {
        try {
            AnalyticsTracker.getInstance(context).logPresetLoad(
                    KEnvType.KOMPONENT.getExtension(), resource);
            PresetVariant variant = PresetVariant.komponent();
            // The state reuses the target layer's render-state variant but points at the
            // komponent's resource, so readString reads from the komponent archive.
            EditorState state = new EditorState.RenderStateBuilder(context, layer.getKContext().getRenderState().getVariant())
                    .setResource(resource)
                    .build();
            String presetData = state.readString(variant.getPresetFileName());
            JsonObject preset = KAppUtils.getGson().fromJson(presetData, JsonElement.class).getAsJsonObject();
            JsonObject jsonInfo = JsonUtils.getJsonObject(preset, Preset.keyPresetInfo);
            PresetInfo info = new PresetInfo.Builder(jsonInfo).build();
            JsonObject jsonRoot = JsonUtils.getJsonObject(preset, keyPresetRoot);
            if (jsonRoot != null) {
                // Set on the JSON before the module is constructed, so the KomponentModule is
                // created with its source archive in its config.
                jsonRoot.addProperty("internal_archive", resource.getArchive());
                KomponentModule kLayer = new KomponentModule(layer, layer, jsonRoot);
                kLayer.upgrade(info.getVersion());
                layer.addModule(kLayer, index);
            }
        } catch (Exception e) {
            // Only the message is kept; the original exception and its stack trace are dropped.
            throw new PresetException(e.getMessage());
        }


    }

    public PresetInfo getInfo() {
        return info;
    }

    public FeatureFlags getFeatureFlags() {
        return rootLayer != null ? rootLayer.getFeatureFlags()
                : FeatureFlags.NONE;
    }

    public UpdateFlags getUpdateFlags() {
        return rootLayer != null ? rootLayer.getUpdateFlags()
                : UpdateFlags.NONE_FLAGS;
    }

    public RootLayerModule getRootLayer() {
        return rootLayer;
    }

    /**
     * Needs rootLayer and info set, as after any constructor that reached loadStream; otherwise
     * the first lines throw NullPointerException.
     */
    public void store() throws PresetException, IOException {
        Context context = rootLayer.getContext();

        KContext kContext = rootLayer.getKContext();
        AppSettings appSettings = AppSettings.getInstance(context);
        String presetArchive = info.getArchive();

        KContext.RenderState renderState = kContext.getRenderState();
        rootLayer.fillFlags(null, null, null);

        // The tree goes to the config output of the current render state, with internal ids and
        // indentation but no archive field.
        OutputStream presetStream = appSettings.openConfigOutput(kContext.getRenderState());
        PresetSerializer serializer = new PresetSerializer.Builder(rootLayer, info, presetStream)
                .setName(presetArchive)
                .setInternalIdEnabled(true)
                .setArchiveEnabled(false)
                .setIndentEnabled(true)
                .build();
        serializer.write();
        // The stream is closed, and the archive recorded, before the broadcast below, so a
        // receiver that reloads on it finds the finished file.
        presetStream.close();

        appSettings.setArchiveData(kContext.getRenderState(), presetArchive);
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction(Preset.actionReload);
        intent.putExtra(Preset.extraUpdateTag, logTag);
        intent.putExtra(Preset.extraPresetArchive, presetArchive);
        // The widget id wins over the notification id; with id 5 and variant id 3, only the widget
        // extra with 5 is sent, and with both zero neither is added.
        if (renderState.getIdValue() != 0) {
            intent.putExtra(Preset.extraWidgetId, renderState.getIdValue());
        } else if (renderState.getVariantIdValue() != 0) {
            intent.putExtra(Preset.extraNotificationId, renderState.getVariantIdValue());
        }
        // Cached resources are brought up to date before the reload broadcast goes out.
        refreshResourceCache();
        context.sendBroadcast(intent);

        KLog.info(logTag, "Preset stored");

    }

}
