package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.billing.StoreKey;

/**
 * Stand-in for the in-app purchase server (/inapp/v1/app/&lt;app id&gt;/...):
 * <ul>
 * <li>GET product: {"product_list": {id: {subscription_length, subscription_quota,
 * subscription_type}}} of the products in stubs/data/iap-products.json.</li>
 * <li>POST purchase {"purchase_data": {"receipt", "signature"}, "product_id", "identification":
 * {"license_key", "uuid"} or {"authentication_token"}}: verifies the purchase: the receipt must
 * carry the store's signature (stubs.billing.StoreKey), name the product_id, be purchased
 * (purchaseState 0) and not be verified before for another licence. A verified purchase is stored
 * with its licence key and answered 200 {"order_id", "product_id", "license_key"}; a bad signature
 * gets 403, anything else wrong 400.</li>
 * <li>GET purchase?order_id=X: the stored verification of that order (404 when there is none).</li>
 * </ul>
 */
final class IapHandler implements HttpHandler {
    private static final Pattern PATH = Pattern.compile("/inapp/v1/app/([^/]+)/(product|purchase)");
    private final JsonObject products;
    private final KeyPair storeKey;
    private final Map<String, JsonObject> verified = new ConcurrentHashMap<>();

    IapHandler(File stubsDir) throws Exception {
        products = JsonParser.parseString(new String(StubServer.readAll(new FileInputStream(
                new File(stubsDir, "data/iap-products.json"))), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("products");
        storeKey = StoreKey.get(stubsDir);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = StubServer.readAll(exchange.getRequestBody());
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        if (!path.matches()) {
            StubServer.send(exchange, 404, "text/plain", "", null);
            return;
        }
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (path.group(2).equals("product")) {
            JsonObject list = new JsonObject();
            for (Map.Entry<String, JsonElement> product : products.entrySet()) {
                JsonObject entry = new JsonObject();
                for (String field : new String[] {"subscription_length", "subscription_quota", "subscription_type"}) {
                    entry.add(field, product.getValue().getAsJsonObject().get(field));
                }
                list.add(product.getKey(), entry);
            }
            JsonObject reply = new JsonObject();
            reply.add("product_list", list);
            StubServer.send(exchange, 200, "application/json", reply.toString(), null);
        } else if (post) {
            verify(exchange, body);
        } else {
            String query = exchange.getRequestURI().getQuery();
            JsonObject record = query != null && query.startsWith("order_id=") ? verified.get(query.substring(9)) : null;
            StubServer.send(exchange, record == null ? 404 : 200, "application/json", record == null ? "" : record.toString(), null);
        }
    }

    private void verify(HttpExchange exchange, byte[] body) throws IOException {
        JsonObject receipt;
        String productId;
        String signature;
        String receiptText;
        JsonObject identification;
        try {
            JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject purchaseData = request.getAsJsonObject("purchase_data");
            receiptText = purchaseData.get("receipt").getAsString();
            signature = purchaseData.get("signature").getAsString();
            productId = request.get("product_id").getAsString();
            identification = request.getAsJsonObject("identification");
            receipt = JsonParser.parseString(receiptText).getAsJsonObject();
        } catch (RuntimeException e) {
            StubServer.send(exchange, 400, "text/plain", "malformed request", null);
            return;
        }
        if (!StoreKey.verify(storeKey, receiptText, signature)) {
            StubServer.send(exchange, 403, "text/plain", "signature does not match the receipt", null);
            return;
        }
        String licenseKey = identification != null && identification.has("license_key") ? identification.get("license_key").getAsString() : null;
        String authToken = identification != null && identification.has("authentication_token") ? identification.get("authentication_token").getAsString() : null;
        String orderId = receipt.has("orderId") ? receipt.get("orderId").getAsString() : null;
        if (!productId.equals(receipt.get("productId").getAsString()) || !products.has(productId)
                || receipt.get("purchaseState").getAsInt() != 0 || orderId == null
                || (licenseKey == null || licenseKey.isEmpty()) && authToken == null) {
            StubServer.send(exchange, 400, "text/plain", "receipt does not match the request", null);
            return;
        }
        JsonObject record = new JsonObject();
        record.addProperty("order_id", orderId);
        record.addProperty("product_id", productId);
        record.addProperty("license_key", licenseKey);
        record.addProperty("authentication_token", authToken);
        if (identification.has("uuid")) {
            record.add("uuid", identification.get("uuid"));
        }
        JsonObject earlier = verified.putIfAbsent(orderId, record);
        if (earlier != null && !earlier.equals(record)) {
            StubServer.send(exchange, 400, "text/plain", "order verified before for another licence", null);
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("order_id", orderId);
        reply.addProperty("product_id", productId);
        reply.addProperty("license_key", licenseKey);
        StubServer.send(exchange, 200, "application/json", reply.toString(), null);
    }
}
