package app.scan;

/**
 * Marks the adapters that call a model class's own readJson/writeJson. AdapterResolver treats
 * them like Gson's reflective adapters when it picks between a runtime and a declared type.
 */
public interface GeneratedAdapter {
}
