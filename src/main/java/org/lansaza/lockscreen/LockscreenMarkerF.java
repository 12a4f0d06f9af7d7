/*
 * Final class without any members, state or behavior of its own.
 */
package org.lansaza.lockscreen;

public final class LockscreenMarkerF {
}
