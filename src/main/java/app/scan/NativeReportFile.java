/*
 * Wraps one report directory as a native-type report. Name and file listing come straight from the
 * directory, while user id, minidump file and metadata all return null.
 */
package app.scan;

import java.io.File;
import java.util.Map;

public final class NativeReportFile implements ReportFile {
  private final File file;

  public NativeReportFile(File file) {
    this.file = file;
  }

  @Override
  public ReportType getType() {
    return ReportType.NATIVE;
  }

  @Override
  public String getUserId() {
    return null;
  }

  @Override
  public File[] listFiles() {
    return file.listFiles();
  }

  @Override
  public File getMinidumpFile() {
    return null;
  }

  @Override
  public String getName() {
    return file.getName();
  }

  @Override
  public Map<String, String> getMetadata() {
    return null;
  }

  @Override
  public void delete() {
    // Children are deleted first because File.delete fails on a directory that still has entries.
    for (File f:file.listFiles())
    {
      Logger.getLogger();
      f.getPath();
      f.delete();
    }
    Logger.getLogger();
    file.delete();
  }
}
