/*
 * startTime is taken when this holder is constructed, so it marks that moment in milliseconds
 * since the epoch.
 */
package app.scan;

/**
 * When logging started in this process, and the dispatcher that passes log lines on.
 */
final class TimingState {
    final long startTime = System.currentTimeMillis();
    final LogDispatcher dispatcher = new LogDispatcher();
}
