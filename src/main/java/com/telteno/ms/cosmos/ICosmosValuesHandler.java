/*
 * Receiver of parsed Cosmos settings; returning false fails the sync.
 */
package com.telteno.ms.cosmos;

public interface ICosmosValuesHandler {

  boolean handleValues(CosmosMergedValues values);
}
