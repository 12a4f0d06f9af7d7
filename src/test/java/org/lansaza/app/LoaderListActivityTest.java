/*
 * Drives the preset loader activity under Robolectric and checks what its list shows and what a
 * pick sends back. The data comes from real files in the variant's public folder and from a pack
 * app registered through the shadow package manager. Helpers set up state (emptyFolder,
 * savePreset, installPack), start the activity (startLoader), find cards by title or by bound
 * item, and tap menu or settings rows in the latest dialog. The list fills asynchronously, so
 * every test polls with await before it touches a card. The storage root and the loader's settings
 * outlive a test, so tests that write files or switch the compact view undo that at the end.
 */
package org.lansaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.config.DeviceConfig;
import org.lansaza.config.EnvConfig;
import org.lansaza.config.variants.PresetVariant;
import org.lansaza.lib.EditorState;
import org.lansaza.lib.KContext;
import org.lansaza.lib.ModuleResource;
import org.lansaza.lib.RenderContextImpl;
import org.lansaza.lib.loader.data.APKPresetEntry;
import org.lansaza.lib.loader.data.APKPresetPack;
import org.lansaza.lib.loader.data.License;
import org.lansaza.lib.loader.model.CardHolderBase;
import org.lansaza.lib.render.PresetExporter;
import org.lansaza.lockscreen.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoaderListActivityTest {

    /**
     * The variant field below gives the folder, the file extensions and the provider intent filter
     * that every helper uses.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final PresetVariant variant = PresetVariant.defaultVariant();

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 rounds, each draining the main looper and sleeping 10 ms, so about
        // five seconds plus the looper's work. It never fails on timeout: the caller's next
        // assertion reports it, or performClick on a null card throws.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The preset card of the list whose title is the given one. */
    private static View card(RecyclerView list, String title) {
        // Only children currently laid out are searched, so a card past the list's height is
        // reported as null; this is one reason emptyFolder clears old presets.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.card_entry_title);
            // Children with no title view, such as headers, are skipped by the null check.
            if (text != null && text.getText().toString().equals(title)) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void theLoaderListsAPresetSavedInTheAppFolderByTitleAndReturnsThePickedOne() throws Exception {
        // External storage is marked mounted before the public folder is created and written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PresetVariant variant = PresetVariant.defaultVariant();
        File folder = new File(DeviceConfig.Companion.getKustomPublicFolder(), variant.getFolder());
        folder.mkdirs();
        // The exporter writes the context's module as a preset titled "Clock" into a file named
        // saved1 plus the variant's extension.
        KContext kContext = new RenderContextImpl.RenderContextBuilder(context).withConfigurationContext(false).build();
        new PresetExporter.Builder(kContext.getModule(null)).setTitle("Clock").build()
                .export(new FileOutputStream(new File(folder, "saved1." + variant.getExtension())));

        Intent intent = new Intent("org.lansaza.APP_LOADER").setPackage(context.getPackageName())
                .putExtra("kustom.loader.extra.PRESET_EXTENSION", variant.getPresetExtension());
        // Checks that the manifest routes the loader action, restricted to this package, to
        // LoaderListActivity before the test builds that activity directly.
        assertEquals(LoaderListActivity.class.getName(),
                context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        ActivityController<LoaderListActivity> controller = Robolectric.buildActivity(LoaderListActivity.class, intent).setup();
        // The list is the first child of the content view.
        RecyclerView list = (RecyclerView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        await(() -> card(list, "Clock") != null);
        card(list, "Clock").performClick();
        // A tap on the card finishes the activity with RESULT_OK and the preset's URI as the
        // result.
        assertTrue(controller.get().isFinishing());
        Intent result = shadowOf(controller.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        // in the form the readers take: a kfile uri whose archive the app's provider serves
        String uri = result.getStringExtra("kustom.extra.PRESET_URI");
        assertTrue(ModuleResource.isValid(uri));
        // Reading the preset back through an editor state built on that URI shows the URI resolves
        // to the saved archive, whose preset file holds the title.
        EditorState state = new EditorState.RenderStateBuilder(context, new EnvConfig(variant, 0))
                .setResource(new ModuleResource.Builder(uri).build()).build();
        assertTrue(state.readString(variant.getPresetFileName()).contains("\"Clock\""));
    }

    /** A preset of a paid pack app, unlocked or not by the user's licence. */
    private APKPresetEntry paidPackEntry(boolean licensed) {
        // Only the first License flag varies between the two callers; the entry names
        // presets/a.klck inside the pack.
        return new APKPresetEntry(new APKPresetPack(context, "org.example.pack", "org.example.pack.presets", "presets", null,
                new License(licensed, true, null, false), 0), "presets/a.klck");
    }

    @Test
    public void aPaidPacksPresetStaysLockedWithoutTheLicence() {
        ActivityController<LoaderListActivity> controller = Robolectric.buildActivity(LoaderListActivity.class).setup();
        // apply is called directly with the entry, without the list, so no storage setup is
        // needed.
        controller.get().apply(paidPackEntry(false));
        assertFalse(controller.get().isFinishing());
        // A locked entry keeps the activity open and shows the pack-locked toast.
        assertEquals(context.getString(R.string.loader_pack_locked), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLicensedPacksPresetGoesBackAsAKfileUriOfThePacksProvider() {
        ActivityController<LoaderListActivity> controller = Robolectric.buildActivity(LoaderListActivity.class).setup();
        controller.get().apply(paidPackEntry(true));
        // The returned URI parses into a group equal to the pack provider's authority and an
        // archive equal to the entry's path.
        ModuleResource picked = new ModuleResource.Builder(shadowOf(controller.get()).getResultIntent()
                .getStringExtra("kustom.extra.PRESET_URI")).build();
        assertEquals("org.example.pack.presets", picked.getGroup());
        assertEquals("presets/a.klck", picked.getArchive());
    }

    /**
     * The variant's folder of the app's storage, emptied: the storage root stays the same across
     * tests, and only the first cards of a list are laid out.
     */
    private File emptyFolder() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(DeviceConfig.Companion.getKustomPublicFolder(), variant.getFolder());
        folder.mkdirs();
        // Only direct children are deleted. The tests that save presets call this again at the
        // end, so later tests start without their cards.
        for (File file : folder.listFiles()) file.delete();
        return folder;
    }

    private RecyclerView startLoader() {
        // Unlike the first test, no package is set; the activity is built from this intent without
        // resolving it.
        Intent intent = new Intent("org.lansaza.APP_LOADER")
                .putExtra("kustom.loader.extra.PRESET_EXTENSION", variant.getPresetExtension());
        LoaderListActivity activity = Robolectric.buildActivity(LoaderListActivity.class, intent).setup().get();
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The card of the list whose bound item passes the test. */
    private static View holderCard(RecyclerView list, Predicate<Object> item) {
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            // Matches on the item bound to the holder rather than on text, so pack entries can be
            // found by package; holders that are not CardHolderBase are skipped.
            if (holder instanceof CardHolderBase && item.test(((CardHolderBase<?>) holder).getItem())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** A preset of the given title saved in the variant's folder. */
    private File savePreset(File folder, String name, String title) throws Exception {
        KContext kContext = new RenderContextImpl.RenderContextBuilder(context).withConfigurationContext(false).build();
        File file = new File(folder, name + "." + variant.getExtension());
        new PresetExporter.Builder(kContext.getModule(null)).setTitle(title).build().export(new FileOutputStream(file));
        return file;
    }

    /** Opens the card's menu and taps its action of the given label. */
    private void pickMenuAction(View card, int label) {
        // A long click opens the card's bottom sheet; the action rows sit beside its header, so
        // the header's parent is searched.
        card.performLongClick();
        ViewGroup menu = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.bottomsheet_header).getParent();
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Rows are compared by the resolved label text, and every row that matches is clicked.
            if (menu.getChildAt(i) instanceof TextView && context.getString(label).equals(((TextView) menu.getChildAt(i)).getText().toString())) {
                menu.getChildAt(i).performClick();
            }
        }
    }

    @Test
    public void deleteInAPresetsMenuRemovesItsFileAndItsCard() throws Exception {
        File folder = emptyFolder();
        File gone = savePreset(folder, "gone", "Gone");
        savePreset(folder, "kept", "Kept");

        RecyclerView list = startLoader();
        await(() -> card(list, "Gone") != null && card(list, "Kept") != null);
        pickMenuAction(card(list, "Gone"), R.string.loader_action_preset_delete);
        // Waiting on both conditions makes the checks run after the list rebinds, not while the
        // old card is still shown.
        await(() -> card(list, "Gone") == null && card(list, "Kept") != null);
        assertFalse(gone.exists());
        assertNull(card(list, "Gone"));
        assertNotNull(card(list, "Kept"));
        // Clears the folder so "Kept" does not show up in later tests.
        emptyFolder();
    }

    private void installPack() throws Exception {
        // The default pack holds one preset, clock plus the variant's extension, at the top of its
        // preset folder.
        installPack("clock." + variant.getExtension());
    }

    /** Installs the pack app with the given entries of its preset folder (a folder's ends with '/'). */
    private void installPack(String... entries) throws Exception {
        // The pack app: its presets are assets of its package, its provider answers the variant's action
        File apk = File.createTempFile("pack", ".apk");
        // Each entry is an empty zip entry under assets/ and the variant's preset folder; only the
        // names matter for listing.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry("assets/" + variant.getPresetFolder() + "/" + entry));
                zip.closeEntry();
            }
        }
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.pack";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // Both source paths point at the temporary zip, so the pack's assets are read from it.
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName provider = new ComponentName(info.packageName, "org.example.pack.PresetProvider");
        // The provider gets the authority that picks resolve to, and a filter for the variant's
        // provider action, through which the loader finds the pack.
        shadowOf(context.getPackageManager()).addProviderIfNotPresent(provider).authority = "org.example.pack.presets";
        shadowOf(context.getPackageManager()).addIntentFilterForProvider(provider, new IntentFilter(variant.getPresetProviderIntentFilter()));
    }

    /**
     * Selects entries of the installed pack by its package name.
     */
    private static final Predicate<Object> packEntry = item -> item instanceof APKPresetEntry
            && ((APKPresetEntry) item).getPack().getPackageName().equals("org.example.pack");

    @Test
    public void anInstalledPackAppsPresetsAreListedAndStayLockedForTheFreeVersion() throws Exception {
        emptyFolder();
        installPack();
        RecyclerView list = startLoader();
        await(() -> holderCard(list, packEntry) != null);
        // The free version holds no licence, so the tap gives the locked toast and leaves the
        // activity open.
        holderCard(list, packEntry).performClick();
        LoaderListActivity activity = (LoaderListActivity) list.getContext();
        assertFalse(activity.isFinishing());
        assertEquals(context.getString(R.string.loader_pack_locked), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPackAppsPresetsInASubfolderOfItsPresetFolderAreListed() throws Exception {
        emptyFolder();
        // the subfolder's own entry too, as zip tools write it: the asset manager lists it through that
        installPack("sub/", "sub/clock." + variant.getExtension());
        RecyclerView list = startLoader();
        await(() -> holderCard(list, packEntry) != null);
        assertNotNull(holderCard(list, packEntry));
    }

    /** Taps the filter header's text, then the settings sheet's entry. */
    private static void pickSetting(RecyclerView list, int actionId) {
        // Every filter header found is clicked; the settings sheet it opens is then the latest
        // dialog.
        for (int i = 0; i < list.getChildCount(); i++) {
            View filter = list.getChildAt(i).findViewById(R.id.card_filter_text);
            if (filter != null) filter.performClick();
        }
        ShadowDialog.getLatestDialog().findViewById(actionId).performClick();
    }

    @Test
    public void theFilterHeaderOpensTheLoadersSettingsWhoseCompactViewHidesThePackTitles() throws Exception {
        savePreset(emptyFolder(), "compact", "Compact");
        RecyclerView list = startLoader();
        await(() -> card(list, "Compact") != null);
        pickSetting(list, R.id.action_compact_view);
        // The compact setting is kept between tests, so it is switched back below and awaited
        // before the folder is emptied.
        await(() -> card(list, "Compact").findViewById(R.id.card_entry_pack_title).getVisibility() == View.GONE);
        assertEquals(View.GONE, card(list, "Compact").findViewById(R.id.card_entry_pack_title).getVisibility());
        // the normal view again, for the other tests
        pickSetting(list, R.id.action_compact_view);
        await(() -> card(list, "Compact").findViewById(R.id.card_entry_pack_title).getVisibility() == View.VISIBLE);
        emptyFolder();
    }

    /**
     * The tall screen lets the list lay out enough cards for the saved preset and the pack entry
     * to be on screen together.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    public void aPresetCardShowsItsThumbnailViewPackOpensThePacksStorePageAndTheSheetsSettingsTheAppSettings() throws Exception {
        KContext kContext = new RenderContextImpl.RenderContextBuilder(context).withConfigurationContext(false).build();
        PresetExporter exporter = new PresetExporter.Builder(kContext.getModule(null)).setTitle("Thumb").build();
        // Default thumbnails are written into the archive, so the card's preview has a bitmap to
        // show.
        exporter.createDefaultThumbnails();
        exporter.export(new FileOutputStream(new File(emptyFolder(), "thumb." + variant.getExtension())));
        installPack();
        RecyclerView list = startLoader();
        // The preview drawable is also awaited, since it can arrive after the card is bound.
        await(() -> card(list, "Thumb") != null && holderCard(list, packEntry) != null
                && ((ImageView) card(list, "Thumb").findViewById(R.id.card_entry_preview)).getDrawable() != null);
        assertTrue(((ImageView) card(list, "Thumb").findViewById(R.id.card_entry_preview)).getDrawable() instanceof BitmapDrawable);

        ShadowActivity activity = shadowOf((Activity) list.getContext());
        pickMenuAction(holderCard(list, packEntry), R.string.loader_action_pack_view);
        // "View pack" starts a store details URI carrying the pack's package name.
        assertEquals("market://details?id=org.example.pack", activity.getNextStartedActivity().getDataString());
        pickSetting(list, R.id.action_settings);
        // The sheet's settings entry starts the app settings action.
        assertEquals("org.lansaza.APP_SETTINGS", activity.getNextStartedActivity().getAction());
        emptyFolder();
    }
}
