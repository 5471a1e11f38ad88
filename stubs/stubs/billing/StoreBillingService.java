package stubs.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Play Store's in-app billing service (version 3) on the device, bound through
 * com.android.vending.billing.InAppBillingService.BIND. It answers from its own state: the
 * products of stubs/data/iap-products.json, and no purchases. A purchase is refused as unpaid
 * (RESPONSE_CODE 6, no purchase screen) unless a test marked the product paid with
 * {@link #markPaid}; then BUY_INTENT is the store's purchase screen, an intent whose extras are
 * the screen's answer (RESPONSE_CODE 0, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE signed with
 * {@link StoreKey}), and the item is owned until consumed. Its binder speaks the store's
 * IInAppBillingService protocol (descriptor, transaction codes 1 to 5 and parcel layout).
 */
public class StoreBillingService extends Service {
    /** The purchase screen's action; its extras are the answer the host hands back. */
    public static final String CHECKOUT = "stubs.billing.CHECKOUT";

    private final File stubsDir = new File("stubs");
    private final Map<String, JsonObject> products = new LinkedHashMap<>();
    private final Set<String> paid = new HashSet<>();
    /** Owned purchases by token: the purchase JSON, its signature and item type. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private int orders;

    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    private final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code < 1 || code > 5) {
                return false;
            }
            data.enforceInterface(DESCRIPTOR);
            int apiVersion = data.readInt();
            String packageName = data.readString();
            Bundle answer = null;
            switch (code) {
                case 1:
                    reply.writeNoException();
                    reply.writeInt(isBillingSupported(apiVersion, packageName, data.readString()));
                    return true;
                case 2:
                    String type = data.readString();
                    answer = getSkuDetails(apiVersion, packageName, type, data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    break;
                case 3:
                    answer = getBuyIntent(apiVersion, packageName, data.readString(), data.readString(), data.readString());
                    break;
                case 4:
                    answer = getPurchases(apiVersion, packageName, data.readString(), data.readString());
                    break;
                default:
                    reply.writeNoException();
                    reply.writeInt(consumePurchase(apiVersion, packageName, data.readString()));
                    return true;
            }
            reply.writeNoException();
            reply.writeInt(1);
            answer.writeToParcel(reply, 1);
            return true;
        }

        private int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
        }

        private Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle answer = new Bundle();
            ArrayList<String> ids = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (ids == null) {
                answer.putInt("RESPONSE_CODE", 5);
                return answer;
            }
            ArrayList<String> details = new ArrayList<>();
            synchronized (StoreBillingService.this) {
                for (String id : ids) {
                    JsonObject product = products.get(id);
                    if (product != null && type.equals(product.get("type").getAsString())) {
                        JsonObject sku = new JsonObject();
                        sku.addProperty("productId", id);
                        for (String field : new String[] {"type", "price", "price_amount_micros", "price_currency_code", "title", "description"}) {
                            sku.add(field, product.get(field));
                        }
                        details.add(sku.toString());
                    }
                }
            }
            answer.putInt("RESPONSE_CODE", 0);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        private Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            synchronized (StoreBillingService.this) {
                JsonObject product = products.get(sku);
                if (product == null || !product.get("type").getAsString().equals(type)) {
                    answer.putInt("RESPONSE_CODE", 4);
                    return answer;
                }
                for (String[] purchase : owned.values()) {
                    if (sku.equals(JsonParser.parseString(purchase[0]).getAsJsonObject().get("productId").getAsString())) {
                        answer.putInt("RESPONSE_CODE", 7);
                        return answer;
                    }
                }
                if (!paid.remove(sku)) {
                    // not paid: the store refuses the purchase
                    answer.putInt("RESPONSE_CODE", 6);
                    return answer;
                }
                String token = "token-" + packageName + "-" + sku + "-" + (++orders) + "-" + System.currentTimeMillis();
                JsonObject purchase = new JsonObject();
                purchase.addProperty("orderId", "GPA.STUB-" + orders);
                purchase.addProperty("packageName", packageName);
                purchase.addProperty("productId", sku);
                purchase.addProperty("purchaseTime", System.currentTimeMillis());
                purchase.addProperty("purchaseState", 0);
                purchase.addProperty("developerPayload", developerPayload);
                purchase.addProperty("purchaseToken", token);
                String json = purchase.toString();
                String signature;
                try {
                    signature = StoreKey.sign(key(), json);
                } catch (IOException | GeneralSecurityException e) {
                    answer.putInt("RESPONSE_CODE", 6);
                    return answer;
                }
                owned.put(token, new String[] {json, signature, type});
                Intent checkout = new Intent(CHECKOUT);
                checkout.putExtra("RESPONSE_CODE", 0);
                checkout.putExtra("INAPP_PURCHASE_DATA", json);
                checkout.putExtra("INAPP_DATA_SIGNATURE", signature);
                answer.putInt("RESPONSE_CODE", 0);
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(StoreBillingService.this, orders, checkout,
                        PendingIntent.FLAG_IMMUTABLE));
                return answer;
            }
        }

        // The continuation token is ignored, and every owned item comes back in one bundle without
        // INAPP_CONTINUATION_TOKEN. The Play service, by contrast, may split a long list into
        // pages linked by that token.
        private Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> items = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (StoreBillingService.this) {
                for (String[] purchase : owned.values()) {
                    if (purchase[2].equals(type)) {
                        items.add(JsonParser.parseString(purchase[0]).getAsJsonObject().get("productId").getAsString());
                        data.add(purchase[0]);
                        signatures.add(purchase[1]);
                    }
                }
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        private int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (StoreBillingService.this) {
                String[] purchase = owned.get(purchaseToken);
                if (purchase == null || !"inapp".equals(purchase[2])) {
                    return 8;
                }
                owned.remove(purchaseToken);
                return 0;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            JsonObject list = JsonParser.parseString(new String(Files.readAllBytes(
                    new File(stubsDir, "data/iap-products.json").toPath()), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("products");
            for (Map.Entry<String, com.google.gson.JsonElement> product : list.entrySet()) {
                products.put(product.getKey(), product.getValue().getAsJsonObject());
            }
        } catch (IOException e) {
            throw new IllegalStateException("stubs/data/iap-products.json: " + e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** A test's own call: the next purchase of the product is paid. */
    public synchronized void markPaid(String sku) {
        paid.add(sku);
    }

    private KeyPair key() throws IOException, GeneralSecurityException {
        return StoreKey.get(stubsDir);
    }
}
