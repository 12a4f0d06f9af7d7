/*
 * Field annotation describing a to-many join through listed name pairs or a referenced join
 * property; source-retained.
 */
package db.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.SOURCE)
public @interface ToManyJoin {
    // Defaults to an empty array, so no pairs apply unless listed.
    JoinPair[] joinProperties() default {};
    String referencedJoinProperty() default "";
}
