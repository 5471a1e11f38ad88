package app.scan;

import com.google.gson.reflect.TypeToken;
import com.telteno.ms.cosmos.CosmosMergedValues;

import java.util.Map;

/**
 * Carries the Map<String, ControlApp> type of the cosmos application control map.
 */
public final class MapTypeToken
        extends TypeToken<Map<String, CosmosMergedValues.Common.Applications.Control.ControlApp>> {
}
