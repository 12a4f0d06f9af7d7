/*
 * Declares an empty final class with no fields or methods.
 */
package org.lansaza.lib;

public final class EmptyHolder {
}
