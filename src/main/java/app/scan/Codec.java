/*
 * Pairs an encode step with a decode step that can reject input through ValidationException.
 */
package app.scan;

import com.telteno.util.encoding.ValidationException;

public interface Codec<T> {
    T encode(T value);

    T decode(T value) throws ValidationException;
}
