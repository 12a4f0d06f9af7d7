/*
 * An empty final class with no fields or methods.
 */
package org.lansaza.lockscreen.receivers;

public final class NoOpReceiverB {
}
