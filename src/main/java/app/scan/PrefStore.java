/*
 * Operations that write and remove string values under string keys.
 */
package app.scan;

public interface PrefStore {
    void remove(String key);

    void put(String key, String value);

    void update(String key, String value);

    void delete(String key);

    void store(String str, String value);
}
