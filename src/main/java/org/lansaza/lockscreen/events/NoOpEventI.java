package org.lansaza.lockscreen.events;

/**
 * Empty final class, with no state and no behaviour.
 */
public final class NoOpEventI {
}
