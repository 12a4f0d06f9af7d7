package org.lansaza.lockscreen.events;

/**
 * Empty final class that declares nothing.
 */
public final class NoOpEventG {
}
