package db.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/***
 * Hash tag for a constructor, method (setter) or field (property).
 */
@Target({ElementType.FIELD, ElementType.CONSTRUCTOR, ElementType.METHOD})
@Retention(RetentionPolicy.SOURCE)
public @interface IndexHash {
    /***
     * Hash value for the tagged element.
     * @return Index hash value, -1 if not set.
     */
    int hash() default -1;
}
