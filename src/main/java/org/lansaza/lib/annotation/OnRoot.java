/*
 * Runtime annotation on an option field whose single boolean picks root or non-root modules.
 */
package org.lansaza.lib.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Offers an option only on the root module (true) or only off the root (false).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface OnRoot {
    boolean value();
}
