/*
 * Copies a Throwable into final fields and recurses once per cause, so the chain becomes a linked
 * list of ThreadStack objects ending in a null cause.
 */
package app.scan;

/**
 * The parts of a Throwable that a crash report keeps: class name, message, frames and the chain
 * of causes.
 */
public final class ThreadStack {
    public final String name;
    public final String message;
    public final StackTraceElement[] frames;
    public final ThreadStack cause;

    public ThreadStack(Throwable throwable) {
        this.name = throwable.getClass().getName();
        // getLocalizedMessage can return null, so message may be null.
        this.message = throwable.getLocalizedMessage();
        this.frames = throwable.getStackTrace();
        Throwable next = throwable.getCause();
        this.cause = next != null ? new ThreadStack(next) : null;
    }
}
