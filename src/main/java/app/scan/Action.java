package app.scan;

/**
 * A unit of work to be executed.
 */
public interface Action {
  /**
   * Takes no arguments and returns nothing, so any outcome must be kept by the implementation.
   */
  void execute();
}
