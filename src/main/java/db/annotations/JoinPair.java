/*
 * Name pair used only nested inside other annotations, such as ToManyJoin's join list.
 */
package db.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An empty target list forbids placing this on any declaration; it can only appear as an
 * annotation member value.
 */
@Target({})
@Retention(RetentionPolicy.SOURCE)
public @interface JoinPair {
    String name();
    String referencedName();
}
