/*
 * Applies merged remote values to parental control: the common content section's enabled flag and
 * allowed categories go to ParentalControlSettings, whose result becomes the handler's return
 * value.
 */
package app.core;

import com.telteno.ms.cosmos.CosmosMergedValues;
import com.telteno.ms.cosmos.ICosmosValuesHandler;
import com.telteno.parentalcontrol.ParentalControlSettings;

public final class ParentalControlValuesHandler implements ICosmosValuesHandler {
    @Override
    public final boolean handle(CosmosMergedValues cosmosMergedValues) {
        CosmosMergedValues.Common.Content content = cosmosMergedValues.common.content;
        return ParentalControlSettings.getInstance().applyDigiParentingSettings(content.enabled, content.allowedCategories);
    }
}
