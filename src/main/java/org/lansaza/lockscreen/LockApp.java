/*
 * Starts the lock service each time the application process starts.
 */
package org.lansaza.lockscreen;

import dagger.hilt.android.HiltAndroidApp;

import org.lansaza.lib.KApp;

/**
 * The application: Hilt_LockApp builds the Dagger component and injects it before KApp starts up.
 */
@HiltAndroidApp(KApp.class)
public class LockApp extends Hilt_LockApp {

    @Override
    public void onCreate() {
        // super.onCreate must run first, so that injection and application setup finish before the
        // service starts.
        super.onCreate();
        // The lock screen runs in its service while it is enabled.
        LockService.start(this);
    }
}
