package app.scan;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Carries the Map<String, Boolean> type of the cosmos content categories.
 */
public final class BooleanMapTypeToken extends TypeToken<Map<String, Boolean>> {
}
