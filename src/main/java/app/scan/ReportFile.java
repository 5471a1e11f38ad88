/*
 * Common view of a stored report: its type, name, user id, files, minidump, metadata and deletion.
 */
package app.scan;

import java.io.File;
import java.util.Map;

public interface ReportFile {

  enum ReportType {
    JAVA,
    NATIVE
  }

  ReportType getType();

  String getUserId();

  File[] listFiles();

  File getMinidumpFile();

  String getName();

  Map<String, String> getMetadata();

  void delete();

}
