/*
 * Starts billing with no store answering. A listener records every licence state in order; restore
 * and purchase then run against a plain activity. After the main looper drains, the test checks
 * the last state, the empty SKU list and the licence config.
 */
package org.lansaza.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.billing.validators.LicenseValidatorError;
import org.lansaza.config.LicenseConfig;
import org.lansaza.lib.BillingInitializer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingStartTest {

    @Test
    public void withNoPurchaseTheStoreReportsNotLicensedAndTheAppStaysFree() {
        Application app = RuntimeEnvironment.getApplication();
        // Billing is initialised before the manager is fetched from the application.
        BillingInitializer.INSTANCE.init(app);
        List<LicenseState> states = new ArrayList<>();
        BillingManager2 billing = BillingManager2.Companion.get(app).addListener(new LicenseListener() {
            @Override
            public void onSkuChanged() {
            }

            @Override
            public void onStateChanged(LicenseState state, boolean isPurchase) {
                // States are kept in arrival order, so the first and the last can be checked.
                states.add(state);
            }

            @Override
            public void onError(LicenseValidatorError error, String message, PendingIntent pendingIntent) {
            }
        });
        // The state at index 0 is already present once addListener returns, before any store call.
        assertEquals("nothing checked before the store answers", LicenseState.NOT_CHECKED, states.get(0));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        billing.restorePrimary(activity);
        // A purchase can't start either: no store answers, and nothing changes.
        billing.purchase(activity, true);
        // Idling runs the posted callbacks, so the final state is delivered before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(LicenseState.NOT_LICENSED, states.get(states.size() - 1));
        // No SKUs were loaded, since no store answered.
        assertTrue(billing.collectSkus().isEmpty());
        LicenseConfig config = LicenseConfig.Companion.get(app);
        assertFalse(config.isLicensed());
        // The licence config agrees with the listener: not licensed, and the free version.
        assertTrue(config.isFreeVersion());
    }
}
