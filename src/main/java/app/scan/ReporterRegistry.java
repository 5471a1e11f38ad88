/*
 * Holds one static Reporter, a no-op until setReporter replaces it; report() forwards to whichever
 * one is current.
 */
package app.scan;

public final class ReporterRegistry {
  private static Reporter reporter = new NoOpReporter();

  public static void setReporter(Reporter reporter) {
    ReporterRegistry.reporter = reporter;
  }

  public static void report() {
    reporter.report();
  }

  public interface Reporter {

    void report();
  }

  static final class NoOpReporter implements Reporter {
    @Override
    public void report() {
    }
  }

}
