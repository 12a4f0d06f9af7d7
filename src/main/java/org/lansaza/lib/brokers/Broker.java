/*
 * Base for brokers that each read one kind of device data and post UpdateFlags when it changes. A
 * broker reaches its context, editor flag, visibility and sibling brokers through the owning
 * BrokerManager, which calls registerFilters once when it creates the broker, then
 * onVisibilityChanged, onIntent and onDestroy as its state and broadcasts change.
 */
package org.lansaza.lib.brokers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.lansaza.lib.AppSettings;
import org.lansaza.lib.ContentUpdater;
import org.lansaza.lib.UpdateFlags;

/**
 * Base class for data brokers.
 */
public abstract class Broker {

    private final BrokerManager mKBrokerManager;

    protected Broker(BrokerManager brokerManager) {
        mKBrokerManager = brokerManager;
    }

    protected Context getContext() {
        return mKBrokerManager.getContext();
    }

    protected Broker getBroker(BrokerType type) {
        return mKBrokerManager.getService(type);
    }

    protected AppSettings getHelper() {
        return AppSettings.getInstance(getContext());
    }

    protected boolean isEditor() {
        return mKBrokerManager.isEditor();
    }

    protected boolean isVisible() {
        return mKBrokerManager.isVisible();
    }

    protected abstract void onDestroy();

    /**
     * The default reports no update, and request delegates here, so a broker that cannot be polled
     * returns false.
     */
    protected boolean handleUpdate(UpdateFlags flags, boolean force) {
        return false;
    }

    protected abstract void onVisibilityChanged(boolean visible);

    /**
     * Actions added to the first filter are received only while visible; actions in the second are
     * also received while hidden outside the editor.
     */
    protected void registerFilters(IntentFilter foregroundActions, IntentFilter backgroundActions) {

    }

    protected void onIntent(UpdateFlags flags, Intent intent) {

    }

    public boolean request(UpdateFlags flags, boolean force) {
        return handleUpdate(flags, force);
    }

    protected final void dispatch(UpdateFlags flags) {
        ContentUpdater.getInstance().postFlags(flags);
    }
}
