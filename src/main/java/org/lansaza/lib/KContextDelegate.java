/*
 * Wraps another context and forwards every query to it unchanged, except refresh. Code that holds
 * the wrapper can read state through it but cannot trigger a refresh of the wrapped context.
 */
package org.lansaza.lib;

import android.content.Context;

import org.joda.time.DateTime;
import org.lansaza.lib.brokers.Broker;
import org.lansaza.lib.brokers.BrokerType;
import org.lansaza.lib.location.LocationData;
import org.lansaza.lib.render.GlobalsContext;
import org.lansaza.lib.render.RenderModule;

public class KContextDelegate implements KContext {

    /**
     * Never reassigned, so every call goes to the context given at construction.
     */
    private final KContext delegate;

    public KContextDelegate(KContext delegate) {
        this.delegate = delegate;
    }

    @Override
    public Broker getBroker(BrokerType type) {
        return delegate.getBroker(type);
    }

    @Override
    public void refresh() {
        // Do nothing
    }

    @Override
    public RenderState getRenderState() {
        return delegate.getRenderState();
    }

    @Override
    public LocationData getLocation() {
        return delegate.getLocation();
    }

    @Override
    public DateTime getDateTime() {
        return delegate.getDateTime();
    }

    @Override
    public GlobalsContext getGlobals() {
        return delegate.getGlobals();
    }

    @Override
    public boolean isReady() {
        return delegate.isReady();
    }

    @Override
    public EditorState getConfig() {
        return delegate.getConfig();
    }

    @Override
    public Context getAndroidContext() {
        return delegate.getAndroidContext();
    }

    @Override
    public double scale(double size) {
        return delegate.scale(size);
    }

    @Override
    public RenderModule getModule(String id) {
        return delegate.getModule(id);
    }
}
