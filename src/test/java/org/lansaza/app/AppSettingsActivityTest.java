/*
 * Robolectric tests of the app settings screen. Each test resolves the APP_SETTINGS intent to
 * AppSettingsActivity, opens it and waits for rows, then clicks rows by key and picks items in the
 * dialog each row opens. The tests check the weather, theme, unit and notification settings after
 * those choices. One test runs a location update as the service process and replays its broadcast
 * in the editor process. Several tests reset singletons through private fields by reflection, so
 * they depend on those field names.
 */
package org.lansaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.lansaza.app.LocationPickerSettingsActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.config.ConfigManager;
import org.lansaza.config.ConfigProvider;
import org.lansaza.config.NotificationSettings;
import org.lansaza.config.WeatherConfig;
import org.lansaza.lib.appsettings.data.AppSettingsEntry;
import org.lansaza.lib.appsettings.data.AppSettingsEntryType;
import org.lansaza.lib.appsettings.model.AppSettingsAdapter;
import org.lansaza.lib.brokers.BrokerManager;
import org.lansaza.lib.brokers.BrokerType;
import org.lansaza.lib.brokers.LocationBroker;
import org.lansaza.lib.location.LocationData;
import org.lansaza.lib.options.LocationOption;
import org.lansaza.lib.options.NotifyMode;
import org.lansaza.lib.options.ReverseGeocoderSource;
import org.lansaza.lib.options.Theme;
import org.lansaza.lib.options.WeatherSource;
import org.lansaza.lib.utils.JsonUtils;
import org.lansaza.lib.utils.LazyWithArg;
import org.lansaza.lib.weather.WeatherPluginServiceClient;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServerRule;

/**
 * The settings root answers APP_SETTINGS; its rows open the location picker for a slot, store a
 * provider (once validated) and the theme.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsActivityTest {

    /**
     * Applied once around all tests of the class rather than per test.
     */
    @ClassRule
    public static final StandInServerRule server = new StandInServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    private AppSettingsActivity openRoot() throws Exception {
        Intent intent = new Intent("org.lansaza.APP_SETTINGS").setPackage(context.getPackageName());
        // Confirms the manifest routes the action to this activity, so a changed intent filter
        // fails here first.
        assertEquals(AppSettingsActivity.class.getName(),
                context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        AppSettingsActivity activity = Robolectric.buildActivity(AppSettingsActivity.class, intent).setup().get();
        // setup runs create, start and resume. Rows are listed later, so this waits until at least
        // one row exists before any test reads them.
        waitFor(() -> entries(activity).size() > 0);
        return activity;
    }

    private static AppSettingsEntry row(AppSettingsActivity activity, String key) {
        // findFirst().get() throws when no row has that key, which fails the test.
        return entries(activity).stream().filter(e -> key.equals(e.getKey())).findFirst().get();
    }

    private static List<AppSettingsEntry> entries(AppSettingsActivity activity) {
        RecyclerView list = activity.findViewById(R.id.settings_list);
        return ((AppSettingsAdapter) list.getAdapter()).getEntries();
    }

    private static void clickRow(AppSettingsActivity activity, String key) {
        RecyclerView list = activity.findViewById(R.id.settings_list);
        List<AppSettingsEntry> entries = entries(activity);
        int position = 0;
        while (!entries.get(position).getKey().equals(key)) position++;
        // The row must be scrolled to and laid out, by idling the main looper, before it has a
        // view holder to click.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Picks the enum constant of that ordinal in the row's dialog. */
    private static void choose(Enum<?> value) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Uses the ordinal as the list position, so the dialog must list every constant of the
        // enum in declaration order.
        dialog.getListView().performItemClick(null, value.ordinal(), value.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLocationRowOpensThePickerForItsSlot() throws Exception {
        AppSettingsActivity activity = openRoot();
        // Slot 2 is the third location; the started intent must carry that index.
        clickRow(activity, WeatherConfig.Companion.locationKey(2));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocationPickerSettingsActivity.class.getName(), started.getComponent().getClassName());
        // The -1 default makes a missing extra fail the check.
        assertEquals(2, started.getIntExtra(LocationPickerSettingsActivity.EXTRA_LOCATION_INDEX, -1));
    }

    @Test
    public void yrNoIsStoredAndARefusedProviderIsShownNotStored() throws Exception {
        // No weather plugin is installed
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(
                WeatherPluginServiceClient.KUSTOM_WEATHER_PKG, WeatherPluginServiceClient.KUSTOM_WEATHER_BACKEND_SERVICE));
        AppSettingsActivity activity = openRoot();
        WeatherConfig config = WeatherConfig.Companion.get(activity);
        clickRow(activity, WeatherConfig.PROVIDER_KEY);
        choose(WeatherSource.YRNO);
        // The accepted provider is stored at once.
        assertEquals(WeatherSource.YRNO, config.getWeatherSource());

        // Dark Sky comes through the weather plugin's subscription, which no plugin holds here
        clickRow(activity, WeatherConfig.PROVIDER_KEY);
        choose(WeatherSource.DARKSKY);
        // Waits for the rows to be rebuilt with a weather plugin row. The stored provider must
        // still be YRNO, and the provider row must show the refusal text instead.
        waitFor(() -> entries(activity).stream().anyMatch(e -> e.getType() == AppSettingsEntryType.SETTINGS_WEATHER_PLUGIN));
        assertEquals(WeatherSource.YRNO, config.getWeatherSource());
        AppSettingsEntry row = entries(activity).stream().filter(e -> e.getKey().equals(WeatherConfig.PROVIDER_KEY)).findFirst().get();
        assertTrue(row.getDisplayText(activity).toString().startsWith("Dark Sky refused"));
    }

    @Test
    public void aThemeOrUnitChangeIsReadBackChanged() throws Exception {
        // This test's own stores, whose change observers see this test's provider
        Constructor<ConfigManager> manager = ConfigManager.class.getDeclaredConstructor(Context.class);
        manager.setAccessible(true);
        Field instance = LazyWithArg.class.getDeclaredField("value");
        instance.setAccessible(true);
        // Puts a new ConfigManager for this context into the Companion's LazyWithArg field, so
        // ConfigManager.Companion.get returns it.
        instance.set(ConfigManager.Companion, manager.newInstance(context));
        Constructor<ConfigProvider> provider = ConfigProvider.class.getDeclaredConstructor(Context.class);
        provider.setAccessible(true);
        // A separate ConfigProvider, used only to write and read the unit setting.
        ConfigProvider units = provider.newInstance(context);

        // Before any choice the theme reads DARK.
        assertEquals(Theme.DARK, ConfigManager.Companion.get(context).getTheme(false));
        AppSettingsActivity activity = openRoot();
        clickRow(activity, ConfigManager.THEME_KEY);
        choose(Theme.LIGHT);
        assertEquals(Theme.LIGHT, ConfigManager.Companion.get(context).getTheme(false));

        units.putString(ConfigProvider.unitKey, "METRIC");
        assertEquals("C", units.getUnitCode());
        units.putString(ConfigProvider.unitKey, "IMPERIAL");
        // Idling runs work posted to the main looper after the change, before the unit code is
        // read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("F", units.getUnitCode());
    }

    /** Runs what follows in the process of that name, which has its own brokers. */
    private void inProcess(int processName) throws Exception {
        ShadowApplication.setProcessName(context.getString(processName));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = context.getString(processName);
        process.pid = Process.myPid();
        // Both the application's process name and the ActivityManager's running-process list name
        // the same process, so code that checks either one sees it.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        Field instance = BrokerManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Clearing the static instance makes the next getInstance build brokers for the newly
        // named process.
        instance.set(null, null);
    }

    /**
     * The service process's update fetches each location that the settings hold (a manual one with
     * no location permission, and one in the third slot); the settings screen of the main process
     * shows the address and the weather that it sent.
     */
    @Test
    public void theServiceProcessUpdateIsShownByTheMainProcessSettings() throws Exception {
        WeatherConfig config = WeatherConfig.Companion.getInstance(context);
        // Only slots 0 and 2 get locations; slot 1 stays empty.
        config.setLocation(0, JsonUtils.toJson(LocationOption.create("Madrid", 40.42, -3.70, "Europe/Madrid")));
        config.setLocation(2, JsonUtils.toJson(LocationOption.create("Rome", 41.89, 12.48, "Europe/Rome")));
        config.setProvider(WeatherSource.OWM);
        config.setReverseGeocoder(ReverseGeocoderSource.AUTO);

        inProcess(R.string.process_service);
        // Asks the location broker to update; idling runs the update. The test then takes the
        // first ACTION_LOCATION_DATA broadcast that was sent.
        BrokerManager.getInstance(context).requestUpdate(BrokerType.LOCATION.toString(), true);
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> LocationBroker.ACTION_LOCATION_DATA.equals(i.getAction())).findFirst().get();

        inProcess(R.string.process_editor);
        // The result is unused. The call creates the editor process's BrokerManager before the
        // broadcast arrives.
        BrokerManager.getInstance(context);
        // Across processes the system delivers a copy of the intent
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start.
        parcel.setDataPosition(0);
        context.sendBroadcast(Intent.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        shadowOf(Looper.getMainLooper()).idle();

        AppSettingsActivity activity = openRoot();
        for (int index : new int[]{0, 2}) {
            LocationData data = sent.getParcelableExtra(LocationBroker.EXTRA_LOCATION + index);
            // The expected text is "locality (country)", a newline, then "condition, temperature",
            // all taken from the data the broadcast carried. The check therefore holds whatever
            // weather the server returned.
            String shown = data.getAddress().getLocality() + " (" + data.getAddress().getCountry() + ")\n"
                    + data.getWeather().getCurrent().getCondition() + ", " + data.getWeather().getCurrent().getTemperature();
            String key = WeatherConfig.Companion.locationKey(index);
            waitFor(() -> row(activity, key).getDisplayText(activity).toString().startsWith(shown));
        }
        // Slot 0's data must be the Madrid location set above.
        assertEquals("Madrid", ((LocationData) sent.getParcelableExtra(LocationBroker.EXTRA_LOCATION + 0)).getAddress().getLocality());
    }

    /** A choice is shown on its row as soon as the rows are rebuilt for it. */
    @Test
    public void aRowShowsTheChoiceJustMade() throws Exception {
        AppSettingsActivity activity = openRoot();
        for (NotifyMode mode : new NotifyMode[]{NotifyMode.ALWAYS, NotifyMode.AUTO}) {
            // Keeps the current list so that a different list object marks the rebuild after the
            // choice.
            List<AppSettingsEntry> before = entries(activity);
            clickRow(activity, NotificationSettings.PREF_NOTIFY_MODE);
            choose(mode);
            waitFor(() -> entries(activity) != before);
            // Choosing two modes in turn checks that a second change is shown as well.
            assertEquals(mode, row(activity, NotificationSettings.PREF_NOTIFY_MODE).getValue());
        }
    }
}
