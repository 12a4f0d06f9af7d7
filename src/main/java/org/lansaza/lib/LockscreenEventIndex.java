/*
 * Hand-written EventBus subscriber index that lists, for each subscriber class, its subscriber
 * methods by name, event type and thread mode. The static map is filled once during class
 * initialization and afterwards only read by getSubscriberInfo. A class without an entry gets
 * null. Entries that give no thread mode use the library defaults: POSTING delivery, priority 0
 * and not sticky.
 */
package org.lansaza.lib;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;
import org.lansaza.lockscreen.KeyguardActivity;
import org.lansaza.lockscreen.KeyguardOverlayView;
import org.lansaza.lockscreen.LockService;
import org.lansaza.lockscreen.LockscreenContext;
import org.lansaza.lockscreen.events.ActiveStateEvent;
import org.lansaza.lockscreen.events.DeviceStateEvent;
import org.lansaza.lockscreen.events.PresetEvent;
import org.lansaza.lockscreen.events.RefreshEvent;
import org.lansaza.lockscreen.events.UnlockEvent;

/**
 * EventBus subscriber index
 */
public class LockscreenEventIndex implements SubscriberInfoIndex {
    /**
     * Keyed by exact class. The true flag in each entry asks EventBus to go on to the superclass
     * after reading a class's methods.
     */
    private static final Map<Class<?>, SubscriberInfo> index = new HashMap<>();

    static {

        // Method names are strings resolved by reflection when EventBus reads the entry, so
        // renaming a method without changing its string makes registration fail with an
        // EventBusException. ASYNC sends loadPreset to EventBus's executor, on a thread separate
        // from the poster's.
        putIndex(new SimpleSubscriberInfo(LockscreenContext.class, true, new SubscriberMethodInfo[] {
                new SubscriberMethodInfo("loadPreset", LockscreenContext.PresetLoadEvent.class, ThreadMode.ASYNC),
                new SubscriberMethodInfo("onSubscriberExceptionEvent", SubscriberExceptionEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(KeyguardOverlayView.class, true, new SubscriberMethodInfo[] {
                new SubscriberMethodInfo("onPresetLoadedEvent", PresetEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("onUnlockRequest", UnlockEvent.class, ThreadMode.POSTING, 99, false),
                new SubscriberMethodInfo("onSubscriberExceptionEvent", SubscriberExceptionEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(KeyguardActivity.class, true, new SubscriberMethodInfo[] {
                new SubscriberMethodInfo("onUserInteractionEvent", ActiveStateEvent.class),
                new SubscriberMethodInfo("onUnlockRequest", UnlockEvent.class),
                new SubscriberMethodInfo("onScreenWakeRequest", RefreshEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("onSubscriberExceptionEvent", SubscriberExceptionEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(BaseEventBusHost.ExceptionEventSubscriber.class, true, new SubscriberMethodInfo[] {
                new SubscriberMethodInfo("onSubscriberExceptionEvent", SubscriberExceptionEvent.class),
        }));

        // BACKGROUND moves posts from the main thread to a background thread and runs posts from
        // other threads on the poster's thread.
        putIndex(new SimpleSubscriberInfo(LockService.class, true, new SubscriberMethodInfo[] {
                new SubscriberMethodInfo("onUnlockRequest", UnlockEvent.class),
                new SubscriberMethodInfo("onLockRequest", DeviceStateEvent.class),
                new SubscriberMethodInfo("onScreenWakeRequest", RefreshEvent.class),
                new SubscriberMethodInfo("onSubscriberExceptionEvent", SubscriberExceptionEvent.class),
                new SubscriberMethodInfo("onLoadNotificationPresetEvent", LockService.LoadNotificationPresetEvent.class),
                new SubscriberMethodInfo("onUpdate", LockscreenContext.StateUpdateEvent.class, ThreadMode.BACKGROUND),
        }));
    }

    private static void putIndex(SubscriberInfo info) {
        // Each class appears once. A second put for the same class would replace the earlier
        // entry.
        index.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> type) {
        SubscriberInfo info = index.get(type);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
