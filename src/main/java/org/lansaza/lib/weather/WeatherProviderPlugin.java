/*
 * Gets weather from an external plugin service over a bound binder interface. One process-wide
 * instance is kept, tied to a plugin's package and class; getInstance unbinds it and builds a new
 * one when a different plugin is requested. Construction binds with BIND_AUTO_CREATE, and the
 * connection callback fills mIWeatherService asynchronously. If it is not yet set, getWeather
 * rebinds and waits two seconds, then calls the remote getWeather and turns a null result or a
 * RemoteException into a WeatherException.
 */
package org.lansaza.lib.weather;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import org.lansaza.api.weather.IKustomWeatherService;
import org.lansaza.api.weather.model.WeatherPluginInfo;
import org.lansaza.api.weather.model.WeatherRequest;
import org.lansaza.api.weather.model.WeatherResponse;
import org.lansaza.lib.KLog;

public class WeatherProviderPlugin implements WeatherProvider {

    private static final String TAG = KLog.tagFor(WeatherProviderPlugin.class);

    public static final String KUSTOM_WEATHER_PKG = "org.lansaza.weather";

    public static final String KUSTOM_WEATHER_SETTINGS = KUSTOM_WEATHER_PKG + ".SubscriptionSettingsActivity";

    /**
     * The instance holds only the application context (see the constructor), not the caller's
     * context.
     */
    @SuppressLint("StaticFieldLeak")
    private static WeatherProviderPlugin sInstance = null;

    private final WeatherPlugin mWeatherPlugin;

    private final Context mContext;

    /**
     * Null until onServiceConnected runs, and null again after a disconnect.
     */
    IKustomWeatherService mIWeatherService;

    private boolean mServiceBound = false;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mIWeatherService = IKustomWeatherService.Stub.asInterface(service);
            KLog.debug(TAG, "onServiceConnected() connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIWeatherService = null;
            KLog.debug(TAG, "onServiceDisconnected() disconnected");
        }
    };

    private WeatherProviderPlugin(Context context, WeatherPlugin plugin) {
        mWeatherPlugin = plugin;
        mContext = context.getApplicationContext();
        bindWeatherService();
    }

    public static WeatherProviderPlugin getInstance(Context context, WeatherPlugin plugin) {
        synchronized (TAG) {
            // A new instance is built when there is none, or when the package name or the
            // component class name differs from the current plugin.
            if (sInstance == null ||
                    !sInstance.mWeatherPlugin.getPackageName().equals(plugin.getPackageName()) ||
                    !sInstance.mWeatherPlugin.getComponentName().getClassName().equals(plugin.getComponentName().getClassName())) {
                if (sInstance != null) {
                    releaseInstance();
                }
                sInstance = new WeatherProviderPlugin(context, plugin);
            }
        }
        return sInstance;
    }

    private void bindWeatherService() {
        // Drops any earlier binding first, so rebinding does not leave a second connection
        // registered.
        unbindWeatherService();
        Intent i = new Intent();
        // Explicit intent naming the plugin's package and class directly.
        i.setClassName(mWeatherPlugin.getPackageName(), mWeatherPlugin.getComponentName().getClassName());
        mServiceBound = mContext.bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindWeatherService() {
        if (mServiceConnection != null && mServiceBound) {
            try {
                mContext.unbindService(mServiceConnection);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public static void releaseInstance() {
        synchronized (TAG) {
            if (sInstance != null) {
                sInstance.unbindWeatherService();
                sInstance = null;
            }
        }
    }

    @Override
    public WeatherResponse getWeather(Context context, WeatherRequest request) throws WeatherException {
        WeatherPluginInfo.load(context, KUSTOM_WEATHER_PKG);

        // bindService is asynchronous, so the sleep gives the connection callback time to arrive;
        // it blocks the calling thread for two seconds, and because the callback is delivered on
        // the main thread, calling from that thread leaves the service unset.
        if (!mServiceBound || mIWeatherService == null) {
            bindWeatherService();
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                // Ignore
            }
        }

        // A local copy, so a disconnect between the check and the call cannot null the reference
        // mid-use.
        IKustomWeatherService service = mIWeatherService;
        if (mServiceBound && service != null) {
            try {
                WeatherResponse weatherResponse = service.getWeather(request);
                // A null reply from the plugin counts as a failure, not an empty result.
                if (weatherResponse == null) {
                    throw new WeatherException("Invalid response from plugin");
                }
                return weatherResponse;
            } catch (RemoteException e) {
                KLog.warn(TAG, "Unable to get info from service: " + e.getMessage());
                throw new WeatherException(e);
            }
        } else {
            // Reached when binding failed or the callback still had not arrived after the wait.
            throw new WeatherException("Weather plugin service not connected");
        }
    }
}
