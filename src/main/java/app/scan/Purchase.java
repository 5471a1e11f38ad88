/*
 * Parses the store's purchase JSON once in the constructor and keeps both the raw text and the
 * fields read from it. The static helpers turn a developer payload into the licence key it
 * carries, for verification and logging.
 */
package app.scan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item the store reports as bought: its type ("inapp" or "subs"), the purchase JSON the store
 * signed (originalJson) with its signature, and the order id, product id (sku) and purchase token
 * read from that JSON.
 */
public final class Purchase {
    public final String itemType;
    public final String orderId;
    public final String sku;
    public final String token;
    public final String originalJson;
    public final String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        // Malformed JSON throws out of the constructor, so no Purchase exists for it.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString gives "" rather than null for a missing orderId or productId.
        this.orderId = o.optString("orderId");
        this.sku = o.optString("productId");
        // "token" wins when present; otherwise "purchaseToken" is used, and "" when neither
        // exists.
        this.token = o.optString("token", o.optString("purchaseToken"));
        this.signature = signature;
    }

    /**
     * The licence key of a developer payload, the JSON object {"license_key": key} that the app
     * gives the store with a purchase.
     */
    static String licenseKeyFromPayload(String developerPayload) throws JSONException {
        return new JSONObject(developerPayload).getString("license_key");
    }

    /**
     * The text as it goes into the purchase verification and the log: a developer payload gives
     * its licence key, any other text (an order id) stays as it is, and null stays null.
     */
    static String encode(String text) {
        // Example: {"license_key":"K"} gives K, while an order id such as 123 is not JSON and
        // comes back unchanged.
        if (text == null) {
            return null;
        }
        try {
            return licenseKeyFromPayload(text);
        } catch (JSONException e) {
            return text;
        }
    }
}
