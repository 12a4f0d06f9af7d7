/*
 * Field annotation linking a source property to a target property of another entity class, kept
 * only in source.
 */
package db.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.SOURCE)
public @interface EntityJoin {
    String sourceProperty();
    String targetProperty();
    Class<?> entity();
}
