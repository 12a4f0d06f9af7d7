/*
 * Gives subclasses one EventBus built from the index that subscriberIndex supplies, and wraps
 * posting and registration around it. In debug builds a subscriber's exception is rethrown to the
 * poster. Otherwise EventBus reports it as a SubscriberExceptionEvent, which is why register
 * accepts only ExceptionEventSubscriber objects.
 */
package org.lansaza.lib;

import androidx.annotation.NonNull;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.lansaza.config.BuildEnv;

/**
 * Base class hosting an EventBus built from a subscriber index.
 */
public abstract class BaseEventBusHost {

    public interface ExceptionEventSubscriber {

        @Subscribe
        void onSubscriberExceptionEvent(@NonNull SubscriberExceptionEvent event);

    }

    private final static String LOG_TAG = KLog.tagFor(BaseEventBusHost.class);
    private final EventBus eventBus;

    /**
     * The constructor calls the abstract subscriberIndex before any subclass field initializer or
     * constructor body runs, so implementations must not read their own instance fields.
     */
    protected BaseEventBusHost() {
        eventBus = EventBus
                .builder()
                .addIndex(subscriberIndex())
                .throwSubscriberException(BuildEnv.isDebugBuild())
                .build();
    }

    protected abstract SubscriberInfoIndex subscriberIndex();

    public void post(Object event) {
        try {
            eventBus.post(event);
        } catch (OutOfMemoryError e) {
            KLog.warn(LOG_TAG, "Out of memory, unable to post event!", e);
        }
    }

    public final void register(ExceptionEventSubscriber subscriber) {
        // EventBus throws when the same object is registered twice, so this check turns a repeated
        // call into a no-op.
        if (!eventBus.isRegistered(subscriber)) {
            eventBus.register(subscriber);
        }
    }

    public final synchronized void unregister(ExceptionEventSubscriber subscriber) {
        if (eventBus.isRegistered(subscriber)) {
            eventBus.unregister(subscriber);
        }
    }

}
