/*
 * Robolectric tests for storing, reloading, exporting, upgrading and recovering presets, plus one
 * test of the file disk cache. The load helper builds an off-screen render context sized 720 by
 * 1280 from preset JSON, and savedPreset builds a preset with Preset and RenderModuleInflater,
 * stores it, and reads the stored text back through AppSettings. The round-trip and export tests
 * both start from that text. The root helper casts the context's top module, and children copies a
 * layer's modules into a list so tests can count them and index into them.
 */
package org.lansaza.lib.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.config.EnvConfig;
import org.lansaza.config.variants.PresetVariant;
import org.lansaza.lib.AppSettings;
import org.lansaza.lib.KContext;
import org.lansaza.lib.KFile;
import org.lansaza.lib.RenderContextImpl;
import org.lansaza.lib.caching.KFileDiskCache;
import org.lansaza.lib.options.GlobalType;
import org.lansaza.lib.options.TouchAction;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.lansaza.storage.SpaceStore;

@RunWith(RobolectricTestRunner.class)
public class PresetFilesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * An off-screen context holding the preset of the given file, the way the app renders one.
     */
    private KContext load(String presetJson) {
        KContext.RenderState state = new KContext.RenderState();
        // This size is what the exported info later reports as its width and height, 720 and 1280.
        state.setSize(720, 1280);
        // A null presetJson is passed on unchanged, and savedPreset and the damaged-file test use
        // it to get a context without a given preset.
        return new RenderContextImpl.RenderContextBuilder(context)
                .withConfigurationContext(false)
                .withRenderInfo(state)
                .withPresetJson(presetJson)
                .build();
    }

    private static RootLayerModule root(KContext kContext) {
        return (RootLayerModule) kContext.getModule(null);
    }

    /**
     * The modules are copied into a list because the tests need size and get, not just iteration.
     */
    private static List<RenderModule> children(LayerModule layer) {
        List<RenderModule> modules = new ArrayList<>();
        for (RenderModule module : layer.getModules()) {
            modules.add(module);
        }
        return modules;
    }

    /** A text with a touch event, a shape and a global, stored by Preset.store and read back as text. */
    private String savedPreset() throws Exception {
        KContext kContext = load(null);
        Preset preset = new Preset(kContext);
        RootLayerModule root = preset.getRootLayer();
        // The inflater only builds the module. It becomes a child when addModule is called, and
        // children keep the order of those calls: text first, then shape, which the round-trip
        // test checks by index.
        RenderModule text = new RenderModuleInflater(root).withParent(root).withClassName("TextModule").buildModule();
        text.setValue("text_expression", "Hello");
        // addTouchEvent creates event 0, which the next two calls fill with an OPEN_LINK action
        // and its url.
        text.addTouchEvent();
        text.setTouchEventValue(0, "action", TouchAction.OPEN_LINK);
        text.setTouchEventValue(0, "url", "https://example.org");
        root.addModule(text);
        root.addModule(new RenderModuleInflater(root).withParent(root).withClassName("ShapeModule").buildModule());
        GlobalVar.Builder global = new GlobalVar.Builder();
        global.setKey("accent");
        global.setTitle("Accent");
        global.setType(GlobalType.COLOR);
        global.setValue("#FFFF0000");
        root.addGlobalVar(global.build());
        // A SECRET global is stored encrypted and reads back plain
        GlobalVar.Builder secret = new GlobalVar.Builder();
        secret.setKey("pin");
        secret.setTitle("Pin");
        secret.setType(GlobalType.SECRET);
        secret.setValue("1234");
        root.addGlobalVar(secret.build());

        // store writes the preset for the context's render state, and openConfigInput below reads
        // back the stored text for that same state.
        preset.store();
        // Storing leaves the preset's own info as it was
        assertEquals(0, preset.getInfo().getWidth());
        try (InputStream in = AppSettings.getInstance(context).openConfigInput(kContext.getRenderState())) {
            return IOUtils.toString(in, "UTF-8");
        }
    }

    /** The file cache fetches a file that it lacks, and holds back only the files whose fetch failed. */
    @Test
    public void theFileCacheFetchesAFileItLacksAndHoldsBackOneThatFailed() throws Exception {
        EnvConfig space = new EnvConfig(PresetVariant.defaultVariant(), 0);
        // Two bytes are written into the space's store at bitmaps/cached.png, so the cache has a
        // local source for the first kfile uri.
        File image = SpaceStore.getInstance(space).getFile(context, "bitmaps/cached.png", true);
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), new byte[]{1, 2});
        KFileDiskCache cache = KFileDiskCache.getInstance(context);
        // The kfile uri is built from the same space id, so it names the file just written.
        KFile present = new KFile.Builder("kfile://" + space.getSpaceId() + "/bitmaps/cached.png").build();
        assertFalse("never failed", cache.isRetryBlocked(present));
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(cache.getCachedFile(context, present, false).toPath()));
        KFile missing = new KFile.Builder("kfile://" + space.getSpaceId() + "/bitmaps/missing.png").build();
        // missing.png was never written, so the fetch fails, returns null and marks that file as
        // blocked from retrying, while cached.png, which never failed, stays unblocked.
        assertNull(cache.getCachedFile(context, missing, false));
        assertTrue("failed just now", cache.isRetryBlocked(missing));
    }

    @Test
    public void aSavedPresetLoadsWithTheSameModulesAndValues() throws Exception {
        RootLayerModule root = root(load(savedPreset()));
        List<RenderModule> modules = children(root);
        assertEquals(2, modules.size());
        assertTrue(modules.get(0) instanceof TextModule);
        assertTrue(modules.get(1) instanceof ShapeModule);
        assertEquals("Hello", modules.get(0).getString("text_expression"));
        JsonObject event = modules.get(0).getTouchEventObject(0);
        assertEquals("OPEN_LINK", event.get("action").getAsString());
        assertEquals("https://example.org", event.get("url").getAsString());
        // toJson(0) gives the global as JSON, and its value field keeps the color text exactly as
        // it was set.
        assertEquals("#FFFF0000", root.findGlobalVar("accent").toJson(0).get("value").getAsString());
        assertEquals("1234", root.getGlobalValue("pin"));
        // Changing a toggle copies the global, and its value stays the same
        root.setGlobalFlag("pin", 1, true);
        assertEquals("1234", root.getGlobalValue("pin"));
    }

    @Test
    public void anExportedArchiveHoldsThePresetAndThumbnailsAndItsInfoReadsBack() throws Exception {
        RootLayerModule root = root(load(savedPreset()));
        // Resources are left out, so the archive's expected entries are the preset file and the
        // thumbnails.
        PresetExporter exporter = new PresetExporter.Builder(root)
                .setTitle("Clock")
                .setAuthor("Ann")
                .setIncludeResources(false)
                .build();
        // Thumbnails are made before export, so the archive holds the portrait thumbnail entry
        // checked below.
        exporter.createThumbnails(false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exporter.export(out);

        PresetVariant variant = PresetVariant.defaultVariant();
        List<String> entries = new ArrayList<>();
        PresetInfo info = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            // Every entry name is recorded, and only the preset file entry is parsed into a
            // PresetInfo from its bytes.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.add(entry.getName());
                if (entry.getName().equals(variant.getPresetFileName())) {
                    info = PresetInfo.load(new ByteArrayInputStream(IOUtils.toByteArray(zip)), "none");
                }
            }
        }
        // The preset file must be the archive's first entry.
        assertEquals(variant.getPresetFileName(), entries.get(0));
        assertTrue(entries.contains(variant.getPortraitThumbFileName()));
        assertNotNull(info);
        assertEquals("Clock", info.getTitle());
        assertEquals("Ann", info.getAuthor());
        // The exported info takes its size from the render state set in load, even though the
        // stored preset's own info kept width 0.
        assertEquals(720, info.getWidth());
        assertEquals(1280, info.getHeight());
    }

    @Test
    public void aPresetOfAnOlderVersionIsUpgradedOnLoad() {
        // Version 5: the animation list kept as one JSON text, the touch action as "touch_" keys
        RootLayerModule root = root(load("{\"preset_info\":{\"version\":5},\"preset_root\":{"
                + "\"internal_animations\":\"[{\\\"type\\\":\\\"SCROLL\\\",\\\"action\\\":\\\"FADE\\\"}]\","
                + "\"touch_action\":\"OPEN_LINK\",\"touch_url\":\"https://example.org\"}}"));

        // The animation list that version 5 stored as one JSON string now reads as a real JSON
        // array whose first object keeps its FADE action.
        assertEquals("FADE", root.getJsonArray(RenderModule.PREF_ANIMATIONS)
                .get(0).getAsJsonObject().get("action").getAsString());
        // The old touch_action and touch_url keys now form touch event 0 with action and url
        // fields.
        JsonObject event = root.getTouchEventObject(0);
        assertEquals("OPEN_LINK", event.get("action").getAsString());
        assertEquals("https://example.org", event.get("url").getAsString());
    }

    @Test
    public void aDamagedFileFallsBackToTheDefaultPreset() {
        KContext kContext = load(null);
        // There are two damaged inputs: JSON cut off right after preset_root, and a null stream.
        // Each must still give an empty root layer instead of throwing.
        for (Preset preset : new Preset[]{
                new Preset(kContext, "{\"preset_info\":{\"title\":\"Broken\"},\"preset_root\":"),
                new Preset(kContext, (InputStream) null)}) {
            assertNotNull(preset.getRootLayer());
            assertEquals(0, children(preset.getRootLayer()).size());
            // The info read before the failure is dropped with the broken root
            assertEquals(null, preset.getInfo().getTitle());
        }
    }
}
