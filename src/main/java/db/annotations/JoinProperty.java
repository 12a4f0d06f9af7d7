package db.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/***
 * Tag to reference another entity by property name.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.SOURCE)
public @interface JoinProperty {
    /***
     * Name of the referenced property.
     * @return Property name.
     */
    String joinProperty() default "";
}
