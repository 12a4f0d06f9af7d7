/*
 * Final class that declares nothing: no fields, methods or constructors.
 */
package org.lansaza.lockscreen;

public final class LockscreenMarkerH {
}
