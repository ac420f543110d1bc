/*
 * Reads and changes parental-control categories one at a time, or applies a whole set of choices
 * together with the switch that turns category control on or off.
 */
package app.core;

import java.util.Map;

/**
 * Web category choices of parental control, by category key.
 */
public interface CategorySettingsProvider
{
    /**
     * Returns 1 if the category is allowed, 0 if it is blocked and -1 if it is not known.
     */
    int getCategoryStatus(String category);

    void setCategoryAllowed(String category, boolean allowed);

    boolean applyDigiParentingSettings(boolean categoryControlEnabled, Map<String, Boolean> categoryStatuses);
}
