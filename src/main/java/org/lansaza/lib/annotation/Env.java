/*
 * Annotation, kept at run time so reflection can read it, that lists the environment types a field
 * or method option belongs to.
 */
package org.lansaza.lib.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.lansaza.lib.KEnvType;

/**
 * Restricts an option (or a setting) to the listed environments; EnumOptionUtils hides an option
 * marked for other environments.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Env {
    KEnvType[] value();
}
