/*
 * Field annotation holding a database column name; source-retained, so only source-level tools can
 * read it.
 */
package db.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.SOURCE)
public @interface ColumnName {
    String nameInDb() default "";
}
