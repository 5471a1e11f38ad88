/*
 * Applies the parental-control part of merged Cosmos values. It loads the stored settings, passes
 * them the content enabled flag and the allowed categories, and returns applyFlags' result as the
 * handling result.
 */
package app.scan;

import com.telteno.ms.cosmos.CosmosMergedValues;
import com.telteno.ms.cosmos.ICosmosValuesHandler;
import com.telteno.parentalcontrol.ParentalControlSettings;

public final class ParentalControlHandler implements ICosmosValuesHandler {
    @Override
    public final boolean handleValues(CosmosMergedValues cosmosMergedValues) {
        CosmosMergedValues.Common.Content content = cosmosMergedValues.common.content;
        return ParentalControlSettings.loadFromFile().applyFlags(content.enabled, content.allowedCategories);
    }
}
