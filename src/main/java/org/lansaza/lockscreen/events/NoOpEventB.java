package org.lansaza.lockscreen.events;

/**
 * Empty final class with no fields or methods.
 */
public final class NoOpEventB {
}
