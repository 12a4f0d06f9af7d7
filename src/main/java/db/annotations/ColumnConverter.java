package db.annotations;

import db.converters.ValueConverter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/***
 * Tag for a property that should be converted from a custom type to a column type.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.SOURCE)
public @interface ColumnConverter {
    // Converter type that maps this field between its custom type and the stored column type given
    // in columnType.
    Class<? extends ValueConverter> converter();
    Class columnType();
}
