package org.lansaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.config.DeviceConfig;
import org.lansaza.config.variants.PresetVariant;
import org.lansaza.lib.KContext;
import org.lansaza.lib.RenderContextImpl;
import org.lansaza.lib.loader.data.APKPresetEntry;
import org.lansaza.lib.loader.data.APKPresetPack;
import org.lansaza.lib.loader.data.License;
import org.lansaza.lib.render.PresetExporter;
import org.lansaza.lockscreen.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoaderListActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The preset card of the list whose title is the given one. */
    private static View card(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.card_entry_title);
            if (text != null && text.getText().toString().equals(title)) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void theLoaderListsAPresetSavedInTheAppFolderByTitleAndReturnsThePickedOne() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PresetVariant variant = PresetVariant.defaultVariant();
        File folder = new File(DeviceConfig.Companion.getKustomPublicFolder(), variant.getFolder());
        folder.mkdirs();
        KContext kContext = new RenderContextImpl.RenderContextBuilder(context).withConfigurationContext(false).build();
        new PresetExporter.Builder(kContext.getModule(null)).setTitle("Clock").build()
                .export(new FileOutputStream(new File(folder, "saved1." + variant.getExtension())));

        Intent intent = new Intent("org.lansaza.APP_LOADER").setPackage(context.getPackageName())
                .putExtra("kustom.loader.extra.PRESET_EXTENSION", variant.getPresetExtension());
        assertEquals(LoaderListActivity.class.getName(),
                context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        ActivityController<LoaderListActivity> controller = Robolectric.buildActivity(LoaderListActivity.class, intent).setup();
        RecyclerView list = (RecyclerView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        await(() -> card(list, "Clock") != null);
        card(list, "Clock").performClick();
        assertTrue(controller.get().isFinishing());
        Intent result = shadowOf(controller.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertTrue(result.getStringExtra("kustom.extra.PRESET_URI").endsWith("saved1." + variant.getExtension()));
    }

    @Test
    public void aPaidPacksPresetStaysLockedWithoutTheLicence() {
        ActivityController<LoaderListActivity> controller = Robolectric.buildActivity(LoaderListActivity.class).setup();
        APKPresetPack pack = new APKPresetPack(context, "org.example.pack", "org.example.pack.presets", "presets", null,
                new License(false, true, null, false), 0);
        controller.get().apply(new APKPresetEntry(pack, "presets/a.klck"));
        assertFalse(controller.get().isFinishing());
        assertEquals(context.getString(R.string.loader_pack_locked), ShadowToast.getTextOfLatestToast());
    }
}
