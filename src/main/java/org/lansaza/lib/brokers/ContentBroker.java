/*
 * Passes content refreshes to the ContentUpdater singleton, both on request and each time the
 * screen becomes visible. Hiding the screen does nothing.
 */
package org.lansaza.lib.brokers;

import org.lansaza.lib.ContentUpdater;

/**
 * Starts a refresh of the content (bitmaps, texts, files) that the loaded presets request.
 */
public class ContentBroker extends Broker {

    ContentBroker(BrokerManager brokerManager) {
        super(brokerManager);
    }

    public void refreshContent() {
        ContentUpdater.getInstance().requestContentUpdate(getContext());
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        if (visible) {
            refreshContent();
        }
    }

    @Override
    protected void onDestroy() {
    }
}
