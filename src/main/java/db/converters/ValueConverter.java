package db.converters;

/**
 * Converts a property between its custom type P and the column type D it is stored as.
 */
public interface ValueConverter<P, D> {
}
