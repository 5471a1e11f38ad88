/*
 * Declares an empty abstract class, generic over a Result type.
 */
package app.scan;

public abstract class ResultBase<R extends Result> {}
