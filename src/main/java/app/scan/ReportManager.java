/*
 * Declares the empty Settings type that ReportFileCleaner takes.
 */
package app.scan;

/**
 * Keeps the stored crash reports; its Settings say how ReportFileCleaner treats them.
 */
public final class ReportManager {
    public interface Settings {
    }
}
