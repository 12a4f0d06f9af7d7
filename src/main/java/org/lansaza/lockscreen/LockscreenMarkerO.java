/*
 * Empty final class; declares no fields, methods or constructor.
 */
package org.lansaza.lockscreen;

public final class LockscreenMarkerO {
}
