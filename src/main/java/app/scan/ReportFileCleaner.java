/*
 * Keeps the settings it is built with and offers deleteAll, which calls delete on each listed
 * report in iteration order.
 */
package app.scan;

import java.util.List;

public final class ReportFileCleaner {
  public final ReportManager.Settings settings;

  public ReportFileCleaner(ReportManager.Settings settings) {
    this.settings = settings;
  }

  public static void deleteAll(List<ReportFile> filesForDeletion) {
    for (ReportFile file : filesForDeletion) {
      file.delete();
    }
  }
}
