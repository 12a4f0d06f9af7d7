/*
 * Builds an intent for KProxyActivity that carries another intent as an intent-scheme URI. The
 * test runs only create, then checks the proxy started an intent with the shortcut's data and
 * finished itself.
 */
package org.lansaza.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KProxyActivityTest {

    /** A touch action's shortcut intent aimed at the proxy starts it, and the proxy starts the shortcut's intent. */
    @Test
    public void theProxyRelaunchesAShortcutsIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent shortcut = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/page"));
        Intent proxy = new Intent().setComponent(new ComponentName(app, KProxyActivity.class))
                .putExtra(KProxyActivity.EXTRA_INTENT_URI, shortcut.toUri(Intent.URI_INTENT_SCHEME));
        // Checks the manifest declares the proxy, so the explicit component resolves.
        assertNotNull(app.getPackageManager().resolveActivity(proxy, 0));

        KProxyActivity activity = Robolectric.buildActivity(KProxyActivity.class, proxy).create().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        // Only the data URI is compared between the shortcut and the started intent.
        assertEquals(shortcut.getData(), started.getData());
        assertTrue(activity.isFinishing());
    }
}
