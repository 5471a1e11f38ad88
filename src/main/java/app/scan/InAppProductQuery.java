/*
 * Talks to the payment backend through the inherited sendRequest. queryProductList fetches the
 * product list and records three subscription fields per product in productDetails. verifyPurchase
 * posts a store receipt and its signature to the backend for checking. Failures in the product
 * query surface as an IabException, while verifyPurchase reports any failure as false.
 */
package app.scan;

import com.telteno.billing.v3.IabException;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product list query and purchase verification requests to the backend.
 */
final class InAppProductQuery extends PaymentRequest {
    
    InAppProductQuery(String locale, String serialNo, String authToken, String customerId) {
        super(locale, serialNo, authToken, customerId);
    }

    @Override
    protected final List<String> queryProductList() throws IabException {
        JSONObject pricesResponse = sendRequest("product", null, uuid);
        // The map is replaced before parsing starts, so a JSON error partway through leaves only
        // the products read so far in the new map.
        productDetails = new HashMap<>();
        try {
            JSONObject productList = pricesResponse.getJSONObject("product_list");
            productList.length();
            Iterator<String> it = productList.keys();
            List<String> productIds = new LinkedList<String>();
            
            while (it.hasNext()) {
                String productId = it.next();
                productIds.add(productId);
                JSONObject product = productList.getJSONObject(productId);
                AbstractMap<String, String> productDetail = new HashMap<String, String>();
                // optString gives an empty string when a field is missing, so absent fields do not
                // throw.
                productDetail.put("subscription_length", product.optString("subscription_length"));
                productDetail.put("subscription_quota", product.optString("subscription_quota"));
                productDetail.put("subscription_type", product.optString("subscription_type"));
                productDetails.put(productId, productDetail);
            }
            
            return productIds;
            
        } catch (JSONException e) {
            // A malformed or missing product_list surfaces as code -2002.
            throw new IabException(-2002, e.toString());
        }
    }

    @Override
    protected final boolean verifyPurchase(String signedData, String signature, String developerPayload) {
        try {
            JSONObject json = new JSONObject();
            JSONObject purchase = new JSONObject(signedData);
            
            // The request body has the form {purchase_data:{receipt, signature}, product_id,
            // identification}, with product_id read from the signed purchase JSON.
            JSONObject purchaseData = new JSONObject();
            purchaseData.put("receipt", signedData);
            purchaseData.put("signature", signature);
            json.put("purchase_data", purchaseData);
            
            json.put("product_id", purchase.getString("productId"));
            // An auth token takes precedence. Without one, the license key comes from
            // developerPayload, or, when that is null, from the payload embedded in the signed
            // purchase; uuid is added when present.
            if (authToken != null) {
                JSONObject identificationJson = new JSONObject();
                identificationJson.put("authentication_token", authToken);
                json.put("identification", identificationJson);
            } else {
                JSONObject identificationJson = new JSONObject();
                identificationJson.put("license_key",
                        developerPayload == null ? Purchase.licenseKeyFromPayload(purchase.getString("developerPayload")) : developerPayload);
                if (uuid != null) {
                    identificationJson.put("uuid", uuid);
                }
                json.put("identification", identificationJson);
            }
            
            sendRequest("purchase", json, null);
            // The response body is ignored; success means only that sendRequest returned without
            // throwing.
            return true;
        } catch (JSONException e) {
            return false;
        } catch (IabException e) {
            return false;
        }
    }
    
}
