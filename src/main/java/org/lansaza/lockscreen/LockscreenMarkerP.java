/*
 * Empty final class with no fields, methods or declared constructor.
 */
package org.lansaza.lockscreen;

public final class LockscreenMarkerP {
}
