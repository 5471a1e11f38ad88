/*
 * Two empty mutable maps created with the object, which callers fill and read directly. A later
 * put under the same product id replaces the earlier entry.
 */
package app.scan;

import com.telteno.billing.v3.SkuDetails;

import java.util.HashMap;
import java.util.Map;

/**
 * What a billing query found: the owned purchases and the details of the products on offer,
 * each keyed by product id.
 */
public final class Inventory {
    public final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
    public final Map<String, SkuDetails> skus = new HashMap<String, SkuDetails>();
}
