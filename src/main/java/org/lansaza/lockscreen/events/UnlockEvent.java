/*
 * An immutable unlock request with three flags, applySetting, phoneCall and carMode, each false
 * unless its no-argument builder setter is called. resolveSetting turns applySetting into a
 * number. It returns the lockscreen limit from AppSettings when the flag is set and a context is
 * given, and 1 otherwise.
 */
package org.lansaza.lockscreen.events;

import android.content.Context;

import org.lansaza.lib.AppSettings;
import org.lansaza.lib.annotation.Event;

@Event
public class UnlockEvent {
    private final boolean applySetting;
    private final boolean phoneCall;
    private final boolean carMode;

    private UnlockEvent(UnlockEventBuilder builder) {
        super();
        this.applySetting = UnlockEventBuilder.readApplySetting(builder);
        this.phoneCall = UnlockEventBuilder.readPhoneCall(builder);
        this.carMode = UnlockEventBuilder.readCarMode(builder);
    }

    public boolean getCarMode() {
        return carMode;
    }

    public int resolveSetting(Context context) {
        // Example: an event built with setApplySetting() but resolved with a null context yields
        // 1, the same as an event built without that flag.
        if (applySetting && context != null) {
            return AppSettings.getInstance(context).getLockscreenLimit();
        }
        return 1;
    }

    public boolean getPhoneCall() {
        return phoneCall;
    }

    /**
     * Setters only turn flags on, so a flag cannot be cleared on a builder once it is set.
     */
    public static final class UnlockEventBuilder {
        private boolean applySetting = false;
        private boolean phoneCall = false;
        private boolean carMode = false;

        static boolean readCarMode(UnlockEventBuilder instance) {
            return instance.carMode;
        }

        static boolean readApplySetting(UnlockEventBuilder instance) {
            return instance.applySetting;
        }

        static boolean readPhoneCall(UnlockEventBuilder instance) {
            return instance.phoneCall;
        }

        public UnlockEvent build() {
            return new UnlockEvent(this);
        }

        public UnlockEventBuilder setCarMode() {
            this.carMode = true;
            return this;
        }

        public UnlockEventBuilder setApplySetting() {
            this.applySetting = true;
            return this;
        }

        public UnlockEventBuilder setPhoneCall() {
            this.phoneCall = true;
            return this;
        }
    }
}
