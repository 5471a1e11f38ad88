/*
 * Supplies the integer under which SecureStorage caches and saves a setting.
 */
package app.scan;

public interface CodeHolder {
    int getKey();
}
