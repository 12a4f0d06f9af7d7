package org.lansaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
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
import org.lansaza.lib.render.PresetExporter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoaderListActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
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
        await(() -> list.getChildCount() == 1 && ((TextView) list.getChildAt(0)).getText().toString().equals("Clock"));
        assertEquals("Clock", ((TextView) list.getChildAt(0)).getText().toString());

        list.getChildAt(0).performClick();
        assertTrue(controller.get().isFinishing());
        Intent result = shadowOf(controller.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertTrue(result.getStringExtra("kustom.extra.PRESET_URI").endsWith("saved1." + variant.getExtension()));
    }
}
