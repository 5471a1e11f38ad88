/*
 * Two open modes; DEFAULT is the one that allows writing.
 */
package app.scan;

/**
 * How DatabaseSupplier opens the database: for reading and writing, or for reading only.
 */
public enum OpenMode {
    DEFAULT,
    READ_ONLY
}
