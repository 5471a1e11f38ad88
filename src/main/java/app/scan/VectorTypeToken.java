package app.scan;

import com.google.gson.reflect.TypeToken;
import com.telteno.ms.cosmos.CosmosMergedValues;

import java.util.Vector;

/**
 * Carries the Vector<Range> type of a cosmos curfew day.
 */
public final class VectorTypeToken
        extends TypeToken<Vector<CosmosMergedValues.Common.Time.Curfew.CurfewDay.Range>> {
}
