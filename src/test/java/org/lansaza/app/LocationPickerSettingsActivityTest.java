/*
 * Starts the location picker, types a query, waits until the class-wide server rule's results
 * extend the list, taps the first place and reads location slot 0 back from the weather config.
 */
package org.lansaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.config.WeatherConfig;
import org.lansaza.lib.options.LocationOption;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StandInServerRule;

/**
 * The location picker searches places as the user types (through the stand-in server) and stores
 * the one picked for the location it was opened for.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPickerSettingsActivityTest {

    /**
     * A class rule, so one server is started for all tests of the class.
     */
    @ClassRule
    public static final StandInServerRule server = new StandInServerRule();

    /**
     * Unlike a plain idle, each round advances the main looper's clock by 100 ms, so delayed
     * search work runs. The final assert makes a timeout fail here, after at most 500 rounds.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aPlaceFoundByTypingIsStoredForTheLocation() throws Exception {
        LocationPickerSettingsActivity activity = Robolectric.buildActivity(LocationPickerSettingsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.settings_list);
        // The count before typing is the baseline; any rise means results arrived.
        int before = list.getAdapter().getItemCount();

        ((EditText) activity.findViewById(R.id.settings_location_search)).setText("rome");
        waitFor(() -> list.getAdapter().getItemCount() > before);
        // A further idle lets the list lay out the new rows before a child is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        // divider, header, then the places found
        list.getChildAt(2).performClick();
        waitFor(activity::isFinishing);

        // The activity was started with no extras, and the pick is read back from slot 0.
        LocationOption stored = WeatherConfig.Companion.getInstance(activity).getLocation(0);
        assertTrue(stored.getName(), stored.getName().startsWith("Rome"));
        // Latitude must be within 0.01 of 41.89.
        assertEquals(41.89, stored.getLatitude(), 0.01);
    }
}
