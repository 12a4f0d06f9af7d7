package db.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/***
 * Tags a column that may be auto incremented.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.SOURCE)
public @interface AutoIncrement {
    /***
     * Instruct the framework to auto increment values in this property column.
     * @return If property is auto increment.
     */
    boolean autoincrement() default false;
}
