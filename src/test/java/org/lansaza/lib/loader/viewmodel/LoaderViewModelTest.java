/*
 * Robolectric tests for LoaderViewModel's import of a preset archive and for the random sort of a
 * list filter. The import helper starts importFromUri on a new view model and polls that model's
 * result LiveData while idling the main looper, then returns whatever result arrived. The import
 * test writes a real archive with PresetExporter, expects it copied into the variant's folder
 * under the storage directory, and then expects a zip without a preset to come back with an
 * exception.
 */
package org.lansaza.lib.loader.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.config.variants.PresetVariant;
import org.lansaza.lib.KContext;
import org.lansaza.lib.RenderContextImpl;
import org.lansaza.lib.loader.data.ActionButtonsItem;
import org.lansaza.lib.loader.data.Item;
import org.lansaza.lib.loader.model.filter.PresetListEntryFilter;
import org.lansaza.lib.render.PresetExporter;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoaderViewModelTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final PresetVariant variant = PresetVariant.defaultVariant();

    /**
     * A new view model on each call means a result left by an earlier import cannot end the wait.
     * After 500 rounds of 10 ms, about five seconds, a missing result comes back as null, and the
     * callers' getException calls then fail the test.
     */
    private LoaderViewModel.IOTaskResult importFile(File file, File storage) throws Exception {
        LoaderViewModel viewModel = new LoaderViewModel(context);
        viewModel.importFromUri(storage, variant, Uri.fromFile(file));
        for (int i = 0; i < 500 && viewModel.getResult().getValue() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return viewModel.getResult().getValue();
    }

    @Test
    public void anExportedPresetIsImportedAndAnArchiveWithoutPresetIsRefused() throws Exception {
        File storage = new File(context.getCacheDir(), "storage");
        File picked = new File(context.getCacheDir(), "Clock." + variant.getExtension());
        KContext kContext = new RenderContextImpl.RenderContextBuilder(context).withConfigurationContext(false).build();
        // The default module of an off-screen render context is exported under the title "Clock"
        // into the picked file.
        new PresetExporter.Builder(kContext.getModule(null)).setTitle("Clock").build()
                .export(new FileOutputStream(picked));
        // The variant folder under storage is created before importing, and the test then expects
        // storage/<folder>/Clock.<extension> to exist.
        new File(storage, variant.getFolder()).mkdirs();

        LoaderViewModel.IOTaskResult result = importFile(picked, storage);
        // The exception's text is the assertion message, so a failed import shows its cause.
        assertNull(String.valueOf(result.getException()), result.getException());
        assertEquals("Clock", result.getMessage());
        assertTrue(new File(new File(storage, variant.getFolder()), "Clock." + variant.getExtension()).isFile());

        File other = new File(context.getCacheDir(), "Other." + variant.getExtension());
        // A valid zip whose only entry is an empty readme.txt, so it has no preset file inside.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(other))) {
            zip.putNextEntry(new ZipEntry("readme.txt"));
            zip.closeEntry();
        }
        assertNotNull(importFile(other, storage).getException());
    }

    /** A list sorted at random is shuffled: twenty rows keep their order once in 20! sorts. */
    @Test
    public void aFilterSortedAtRandomShufflesTheList() {
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            // Twenty items built from the numbers 0 to 19.
            items.add(new ActionButtonsItem(i, i));
        }
        List<Item> sorted = PresetListEntryFilter.Companion.createFilter("library", "RANDOM", Collections.emptyList())
                .sortItems(context, items);
        assertNotEquals(items, sorted);
        // Comparing as sets ignores order and checks that the sort neither added nor lost items.
        assertEquals(new HashSet<>(items), new HashSet<>(sorted));
    }
}
