/*
 * Runs the shared start-up in onCreate in a fixed order: the app utilities, billing, the broker
 * manager, then queueing the keep-alive job. WorkManager's configuration only names the default
 * process, taken from the process_service string resource.
 */
package org.lansaza.lib;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import org.lansaza.lib.brokers.BrokerManager;
import org.lansaza.lib.scheduler.KeepAliveJob;

/**
 * Base of the app's Application class: the start-up that every environment shares runs here.
 * It also configures WorkManager, which initializes on first use with this configuration and runs
 * its jobs in the lock screen service's process, where the brokers update.
 */
public abstract class KApp extends Application implements Configuration.Provider {

    @Override
    public void onCreate() {
        super.onCreate();
        KAppUtils.init(this);
        BillingInitializer.INSTANCE.init(this);
        BrokerManager.initInstance(this, true);
        KeepAliveJob.enqueue(this);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setDefaultProcessName(getString(R.string.process_service)).build();
    }
}
