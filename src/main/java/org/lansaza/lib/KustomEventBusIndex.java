/*
 * Provides one shared event bus host whose subscriber index is a new LockscreenEventIndex on every
 * request.
 */
package org.lansaza.lib;

import org.greenrobot.eventbus.meta.SubscriberInfoIndex;

public class KustomEventBusIndex extends BaseEventBusHost {
    private static final KustomEventBusIndex INSTANCE = new KustomEventBusIndex();

    private KustomEventBusIndex() {
    }

    public static KustomEventBusIndex getInstance() {
        return INSTANCE;
    }

    @Override
    protected SubscriberInfoIndex subscriberIndex() {
        return new LockscreenEventIndex();
    }
}
