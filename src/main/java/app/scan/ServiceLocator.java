/*
 * Lazily created singleton whose only content is one TimingState, made with the instance and
 * shared by every caller.
 */
package app.scan;

/**
 * Process-wide holder of the file logger's timing state.
 */
final class ServiceLocator {
    private static ServiceLocator instance;

    final TimingState timingState = new TimingState();

    private ServiceLocator() {
    }

    static synchronized ServiceLocator getInstance() {
        if (instance == null) {
            instance = new ServiceLocator();
        }
        return instance;
    }
}
