/*
 * An immutable refresh request carrying a set of UpdateFlags triggers and an integer priority.
 * Defaults are an empty flag set and priority 1.
 */
package org.lansaza.lockscreen.events;

import org.lansaza.lib.annotation.Event;
import org.lansaza.lib.UpdateFlags;

@Event
public class RefreshEvent {
    private final UpdateFlags triggers;
    private final int priority;

    private RefreshEvent(RefreshEventBuilder builder) {
        this.triggers = RefreshEventBuilder.readTriggers(builder);
        this.priority = RefreshEventBuilder.readPriority(builder);
    }

    public int getPriority() {
        return priority;
    }

    public UpdateFlags getTriggers() {
        return triggers;
    }

    public static final class RefreshEventBuilder {
        /**
         * The built event holds this same UpdateFlags object, not a copy, so it shares whatever
         * later addTrigger merges do to it.
         */
        private UpdateFlags triggers = new UpdateFlags();
        private int priority = 1;

        static int readPriority(RefreshEventBuilder instance) {
            return instance.priority;
        }

        static UpdateFlags readTriggers(RefreshEventBuilder instance) {
            return instance.triggers;
        }

        public RefreshEvent build() {
            return new RefreshEvent(this);
        }

        public RefreshEventBuilder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public RefreshEventBuilder addTrigger(UpdateFlags triggers) {
            this.triggers.merge(triggers);
            return this;
        }
    }
}
