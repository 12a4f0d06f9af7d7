package org.lansaza.lib;

import android.app.Application;

/**
 * Base of the app's Application class: the start-up that every environment shares runs here.
 */
public abstract class KApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
