/*
 * Checks the config stores behind LocalConfigProvider. A setting written through a store reads
 * back from a separate store instance and as a string from the provider. A provider write reaches
 * the first store's cache once the main looper runs the change notification. Config files
 * round-trip through the provider's streams, and the licence and billing stores report free when
 * nothing was bought.
 */
package org.lansaza.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.config.provider.LocalConfigProvider;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoresTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aSettingReadsBackThroughANewStoreAndTheProvider() throws Exception {
        LockConfig config = LockConfig.Companion.get(context);
        // The default is false, so the later true can only come from the write.
        assertFalse(config.isLockEnabled());
        config.setLockEnabled(true);

        // The constructor is private; reflection builds a second instance with its own cache, so
        // reading true proves the value was stored.
        Constructor<LockConfig> create = LockConfig.class.getDeclaredConstructor(Context.class);
        create.setAccessible(true);
        assertTrue(create.newInstance(context).isLockEnabled());
        // The provider holds the boolean as the string "true" under the setting's key.
        assertEquals("true", LocalConfigProvider.getString(context, "settings_lock_enabled", null));

        // A change made elsewhere reaches the store's cache through the provider's notification
        LocalConfigProvider.writeValue(context, "settings_lock_enabled", "");
        // Idling delivers the provider's notification; the assert then shows the empty value reads
        // as false in the cached store.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(config.isLockEnabled());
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
        // A file never written opens as null rather than throwing.
        assertNull(LocalConfigProvider.openInput(context, "config", "widget_3.json"));
    }

    @Test
    public void withNoPurchaseTheLicenceStoresReportFree() {
        LicenseConfig licence = LicenseConfig.Companion.get(context);
        assertFalse(licence.isLicensed());
        assertTrue(licence.isFreeVersion());
        assertFalse(BillingConfig.Companion.get(context).isProAllowed());
    }
}
