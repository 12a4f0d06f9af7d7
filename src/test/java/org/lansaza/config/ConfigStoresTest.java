package org.lansaza.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.config.provider.LocalConfigProvider;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The stores (LocalConfigClient and CachedConfigProvider) read and write through
 * LocalConfigProvider, each through its own set of calls.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigStoresTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aSettingWrittenThroughOneClientApiReadsBackThroughTheOtherAndIsAnnounced() {
        List<Uri> changes = new ArrayList<>();
        context.getContentResolver().registerContentObserver(LocalConfigProvider.getContentUri(context), true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        changes.add(uri);
                    }
                });
        assertEquals("", LocalConfigProvider.readValue(context, "settings_lock_enabled", ""));

        LocalConfigProvider.setString(context, "settings_lock_enabled", "true");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("true", LocalConfigProvider.readValue(context, "settings_lock_enabled", ""));
        assertEquals(1, changes.size());
        LocalConfigProvider.writeValue(context, "settings_lock_enabled", null);
        assertNull(LocalConfigProvider.getString(context, "settings_lock_enabled", null));
    }

    @Test
    public void aConfigFileReadsBackAsWritten() throws Exception {
        byte[] preset = "{\"preset_root\":{}}".getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = LocalConfigProvider.openOutput(context, "config", "lockscreen_0.json")) {
            out.write(preset);
        }
        try (InputStream in = LocalConfigProvider.openInput(context, "config", "lockscreen_0.json")) {
            assertArrayEquals(preset, in.readAllBytes());
        }
        assertNull(LocalConfigProvider.openInput(context, "config", "widget_3.json"));
    }
}
