/*
 * An immutable event with one active flag. It is built through its nested builder, where the flag
 * stays false until setActive is called.
 */
package org.lansaza.lockscreen.events;

import org.lansaza.lib.annotation.Event;

@Event
public class ActiveStateEvent {
    private final boolean active;

    private ActiveStateEvent(ActiveStateEventBuilder builder) {
        this.active = ActiveStateEventBuilder.readActive(builder);
    }

    public boolean getActive() {
        return active;
    }

    public static final class ActiveStateEventBuilder {
        private boolean active;

        /**
         * The static reader lets the outer constructor copy the builder's private field.
         */
        static boolean readActive(ActiveStateEventBuilder instance) {
            return instance.active;
        }

        public ActiveStateEvent build() {
            return new ActiveStateEvent(this);
        }

        public ActiveStateEventBuilder setActive(boolean active) {
            this.active = active;
            return this;
        }
    }
}
