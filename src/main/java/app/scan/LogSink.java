package app.scan;

/**
 * Logger interface that is passed into the Upstream SDK.
 */
public interface LogSink {
  void log(String category, String text);

  String transform(String category, String level);
}
