/*
 * Flips Wi-Fi and Bluetooth to the opposite of their current state through the system services;
 * neither method reports whether the change took effect.
 */
package org.lansaza.lib.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;

import org.lansaza.lib.KLog;

/**
 * Switches the device's radios on and off
 */
public class ToggleHelper {

    private static final String TAG = KLog.tagFor(ToggleHelper.class);

    private ToggleHelper() {
    }

    public static void toggleWifi(Context context) {
        // The Wi-Fi service is taken from the application context; if it is null, Wi-Fi is left as
        // it is.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            wifi.setWifiEnabled(!wifi.isWifiEnabled());
        }
    }

    @SuppressLint("MissingPermission")
    public static void toggleBluetooth() {
        // Null on devices without Bluetooth, a case that is only logged.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            KLog.warn(TAG, "No bluetooth adapter");
        } else if (adapter.isEnabled()) {
            adapter.disable();
        } else {
            adapter.enable();
        }
    }
}
