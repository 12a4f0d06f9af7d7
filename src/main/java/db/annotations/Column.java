package db.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/***
 * Property tags with custom values.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.SOURCE)
public @interface Column {
    /***
     * Custom name value.
     * @return Name value.
     */
    String name() default "";

    /***
     * Marks the column as unique.
     * @return If column is unique or not.
     */
    boolean unique() default false;

    // Separate from name(); both default to empty. Source retention means only annotation
    // processors see these values.
    String value() default "";
}
