/*
 * An immutable event describing device conditions: screen on, phone idle, charging and unlocked.
 * The nested builder collects the values, and the private constructor copies them once through
 * static readers. Every flag starts false. Only screenOn can be set either way; the other three
 * setters can only switch their flag on.
 */
package org.lansaza.lockscreen.events;

import org.lansaza.lib.annotation.Event;

@Event
public class DeviceStateEvent {
    private final boolean screenOn;
    private final boolean phoneIdle;
    private final boolean charging;
    private final boolean unlocked;

    private DeviceStateEvent(DeviceStateEventBuilder builder) {
        this.screenOn = DeviceStateEventBuilder.readScreenOn(builder);
        this.phoneIdle = DeviceStateEventBuilder.readPhoneIdle(builder);
        this.charging = DeviceStateEventBuilder.readCharging(builder);
        this.unlocked = DeviceStateEventBuilder.readUnlocked(builder);
    }

    public boolean getScreenOn() {
        return screenOn;
    }

    public boolean getCharging() {
        return charging;
    }

    public boolean getPhoneIdle() {
        return phoneIdle;
    }

    public boolean getUnlocked() {
        return unlocked;
    }

    /**
     * Each build() snapshots the current flags, so later setter calls on the same builder do not
     * change events already built.
     */
    public static final class DeviceStateEventBuilder {
        private boolean screenOn;
        private boolean phoneIdle;
        private boolean charging;
        private boolean unlocked;

        static boolean readScreenOn(DeviceStateEventBuilder instance) {
            return instance.screenOn;
        }

        static boolean readCharging(DeviceStateEventBuilder instance) {
            return instance.charging;
        }

        static boolean readPhoneIdle(DeviceStateEventBuilder instance) {
            return instance.phoneIdle;
        }

        static boolean readUnlocked(DeviceStateEventBuilder instance) {
            return instance.unlocked;
        }

        public DeviceStateEvent build() {
            return new DeviceStateEvent(this);
        }

        public DeviceStateEventBuilder setScreenOn(boolean screenOn) {
            this.screenOn = screenOn;
            return this;
        }

        /**
         * Takes no argument and only sets true; an event reports charging false only when this was
         * never called.
         */
        public DeviceStateEventBuilder setCharging() {
            this.charging = true;
            return this;
        }

        public DeviceStateEventBuilder setPhoneIdle() {
            this.phoneIdle = true;
            return this;
        }

        public DeviceStateEventBuilder setUnlocked() {
            this.unlocked = true;
            return this;
        }
    }
}
