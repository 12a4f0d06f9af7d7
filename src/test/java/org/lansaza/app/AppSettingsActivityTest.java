package org.lansaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.lansaza.app.LocationPickerSettingsActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.config.ConfigManager;
import org.lansaza.config.ConfigProvider;
import org.lansaza.config.WeatherConfig;
import org.lansaza.lib.appsettings.data.AppSettingsEntry;
import org.lansaza.lib.appsettings.data.AppSettingsEntryType;
import org.lansaza.lib.appsettings.model.AppSettingsAdapter;
import org.lansaza.lib.options.Theme;
import org.lansaza.lib.options.WeatherSource;
import org.lansaza.lib.utils.LazyWithArg;
import org.lansaza.lib.weather.WeatherPluginServiceClient;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings root answers APP_SETTINGS; its rows open the location picker for a slot, store a
 * provider (once validated) and the theme.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private AppSettingsActivity openRoot() throws Exception {
        Intent intent = new Intent("org.lansaza.APP_SETTINGS").setPackage(context.getPackageName());
        assertEquals(AppSettingsActivity.class.getName(),
                context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        AppSettingsActivity activity = Robolectric.buildActivity(AppSettingsActivity.class, intent).setup().get();
        waitFor(() -> entries(activity).size() > 0);
        return activity;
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
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Picks the enum constant of that ordinal in the row's dialog. */
    private static void choose(Enum<?> value) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, value.ordinal(), value.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLocationRowOpensThePickerForItsSlot() throws Exception {
        AppSettingsActivity activity = openRoot();
        clickRow(activity, WeatherConfig.Companion.locationKey(2));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocationPickerSettingsActivity.class.getName(), started.getComponent().getClassName());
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
        assertEquals(WeatherSource.YRNO, config.getWeatherSource());

        // Dark Sky comes through the weather plugin's subscription, which no plugin holds here
        clickRow(activity, WeatherConfig.PROVIDER_KEY);
        choose(WeatherSource.DARKSKY);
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
        instance.set(ConfigManager.Companion, manager.newInstance(context));
        Constructor<ConfigProvider> provider = ConfigProvider.class.getDeclaredConstructor(Context.class);
        provider.setAccessible(true);
        ConfigProvider units = provider.newInstance(context);

        assertEquals(Theme.DARK, ConfigManager.Companion.get(context).getTheme(false));
        AppSettingsActivity activity = openRoot();
        clickRow(activity, ConfigManager.THEME_KEY);
        choose(Theme.LIGHT);
        assertEquals(Theme.LIGHT, ConfigManager.Companion.get(context).getTheme(false));

        units.putString(ConfigProvider.unitKey, "METRIC");
        assertEquals("C", units.getUnitCode());
        units.putString(ConfigProvider.unitKey, "IMPERIAL");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("F", units.getUnitCode());
    }
}
