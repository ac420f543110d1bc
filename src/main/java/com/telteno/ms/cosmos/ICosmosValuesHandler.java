/*
 * Receives merged Cosmos settings; returning false makes CosmosSettingsHandler reject the
 * response.
 */
package com.telteno.ms.cosmos;

public interface ICosmosValuesHandler {

    boolean handle(CosmosMergedValues pMergedSettings);
}
