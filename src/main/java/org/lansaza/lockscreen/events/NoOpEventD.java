package org.lansaza.lockscreen.events;

/**
 * Empty final class with no members at all.
 */
public final class NoOpEventD {
}
