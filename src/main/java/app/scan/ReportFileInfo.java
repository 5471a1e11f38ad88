/*
 * Immutable record that ties a session id and report name to the stored report they describe.
 */
package app.scan;

public final class ReportFileInfo {
  public final String sessionId;
  public final String reportName;
  public final ReportFile file;

  public ReportFileInfo(String sessionId, String reportName, ReportFile file) {
    this.sessionId = sessionId;
    this.reportName = reportName;
    this.file = file;
  }
}
