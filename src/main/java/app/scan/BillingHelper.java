/*
 * Connects one purchase flow through shared fields that are changed on the main thread. start()
 * binds the store service through startSetup when no connection exists, and fetches product ids on
 * a worker thread. A SkuQuery stored in skuQuery runs from runPendingQuery, either when the bind
 * is answered or, if setup was already done, right after onProductIdsResult. purchase() needs a
 * connected service, and its answer returns through handleActivityResult, which verifies the item
 * before reporting it. Store and server calls run on named worker threads, and each answer is
 * posted to mainHandler before any callback runs.
 */
package app.scan;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.telteno.billing.v3.IabException;
import com.telteno.billing.v3.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * In-app billing (version 3) client: binds the store's billing service on the device, asks the
 * purchase server ({@link PaymentRequest}) for the product ids, the store for their details and
 * the owned items, starts the store's purchase screen, has each purchase verified by the server
 * and consumes bought items. Every answer reaches the {@link Callback} on the main thread.
 */
public final class BillingHelper {
    /** Steps of a purchase flow as they finish. */
    public interface Callback {
        /** The developer payload for the purchases is known. */
        void onPayloadReady(String payload);

        /**
         * On success the code is 0 and productIds is the server's list. On an IabException,
         * productIds is null and the code is the exception's response.
         */
        void onProductIdsResult(IabResult result, List<String> productIds);

        /**
         * inventory is null whenever the code is not 0, including code 3 when no billing service
         * is available.
         */
        void onSkuDetailsResult(IabResult result, Inventory inventory);

        /** A bought item came back from the store and its verification has started. */
        void onVerificationStarted();

        /**
         * purchase is null unless the store's data was parsed. A failed verification (-1003) still
         * passes the parsed purchase.
         */
        void onPurchaseResult(IabResult result, Purchase purchase);

        /**
         * purchase is the last item attempted. Both arguments are null when consume was given an
         * empty list.
         */
        void onConsumeResult(Purchase purchase, IabResult result);
    }

    /** The server's answer to a purchase verification. */
    public interface SignatureVerifier {
        void onVerified(boolean verified);
    }

    /**
     * The store's details of the given products and the owned items; run by execute() once the
     * service is connected.
     */
    public final class SkuQuery {
        /**
         * Sent as ITEM_ID_LIST to the inapp detail query and, when subscriptions are enabled, to
         * the subs query.
         */
        private final List<String> productIds;

        public SkuQuery(List<String> productIds) {
            this.productIds = productIds;
        }

        public void execute() {
            // Cleared before the thread starts, so the runPendingQuery call that follows
            // onProductIdsResult cannot execute the same query again.
            skuQuery = null;
            // The field is read once here. The worker keeps this reference even if
            // onServiceDisconnected later clears the field.
            final IInAppBillingService store = service;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Inventory inventory = new Inventory();
                    IabResult result;
                    // For each type, owned items are read before details. The first failure in any
                    // step drops the whole inventory to null.
                    try {
                        queryPurchases(store, "inapp", inventory);
                        querySkuDetails(store, "inapp", inventory);
                        if (enableSubscriptions) {
                            queryPurchases(store, "subs", inventory);
                            querySkuDetails(store, "subs", inventory);
                        }
                        result = new IabResult(0, "Inventory refresh successful.");
                    } catch (RemoteException e) {
                        // A RemoteException becomes -1001 and a JSON error becomes -1002. An
                        // IabException keeps the store's own code, so a getSkuDetails answer of 6
                        // is reported as 6.
                        result = new IabResult(-1001, "Remote exception while refreshing inventory.");
                        inventory = null;
                    } catch (JSONException e) {
                        result = new IabResult(-1002, "Error parsing JSON response while refreshing inventory.");
                        inventory = null;
                    } catch (IabException e) {
                        result = new IabResult(e.response, e.getMessage());
                        inventory = null;
                    }
                    final IabResult skuResult = result;
                    final Inventory skuInventory = inventory;
                    // The callback runs on the main thread, never on this worker.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSkuDetailsResult(skuResult, skuInventory);
                        }
                    });
                }
            }, "BillingSkuQuery").start();
        }

        private void querySkuDetails(IInAppBillingService store, String itemType, Inventory inventory)
                throws RemoteException, JSONException, IabException {
            Bundle query = new Bundle();
            // putStringArrayList takes an ArrayList, so the product list is copied into one.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(productIds));
            Bundle details = store.getSkuDetails(3, context.getPackageName(), itemType, query);
            int response = responseCode(details);
            if (response != 0) {
                throw new IabException(response, "Error refreshing inventory (querying prices of items).");
            }
            // A zero response without DETAILS_LIST is treated as a malformed answer (-1002).
            ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
            if (list == null) {
                throw new IabException(-1002, "getSkuDetails() returned a bundle with neither an error nor a detail list.");
            }
            for (String json : list) {
                SkuDetails sku = new SkuDetails(itemType, json);
                // Keyed by product id, so a product reported twice keeps the later details, and
                // inapp and subs details share one map.
                inventory.skus.put(sku.productId, sku);
            }
        }
    }

    private static final String BILLING_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * handleActivityResult compares against this code to tell its purchase result from other
     * activity results.
     */
    private static final int PURCHASE_REQUEST_CODE = 12345;

    public final Context context;
    private final Callback callback;
    private final PaymentRequest request;
    /**
     * Every Callback and SignatureVerifier call is posted here.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ServiceConnection serviceConnection;
    /**
     * Holds the return of bindService. False means the bind was refused, so no onServiceConnected
     * follows.
     */
    public boolean serviceBound;
    /** The store's billing service; null until connected. */
    public IInAppBillingService service;
    /** A product query waiting for the service to connect. */
    public SkuQuery skuQuery;
    /** Whether subscriptions ("subs") are queried along with in-app items. */
    public boolean enableSubscriptions;
    public boolean purchaseDisabled;
    /** Item type of the purchase on the store's purchase screen. */
    private String purchasingItemType;
    /** The bind has been answered (with or without a service). */
    private boolean setupDone;

    public BillingHelper(Context context, Callback callback, PaymentRequest request) {
        this.context = context;
        this.callback = callback;
        this.request = request;
    }

    public void setPayload(String payload) {
        callback.onPayloadReady(payload);
    }

    /**
     * Binds the store's billing service. A product query stored in skuQuery runs once it is
     * connected, then onConnected (may be null); when there is no billing service, the stored
     * query is answered with BILLING_UNAVAILABLE (3).
     */
    public void startSetup(final Runnable onConnected) {
        // ServiceConnection callbacks arrive on the main thread, so service, setupDone and
        // skuQuery change there, alongside the posted callbacks.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService store = IInAppBillingService.Stub.asInterface(binder);
                try {
                    // service is set only when the store answers 0 for in-app support. Any other
                    // answer leaves the field as it was, which is null on a first setup.
                    if (store != null && store.isBillingSupported(3, context.getPackageName(), "inapp") == 0) {
                        service = store;
                    }
                } catch (RemoteException e) {
                    service = null;
                }
                // Setup is marked done even when service stayed null. A waiting query is then
                // answered with code 3 instead of staying in skuQuery.
                setupDone = true;
                // The pending query runs before onConnected, and onConnected runs only with a
                // usable service.
                runPendingQuery();
                if (service != null && onConnected != null) {
                    onConnected.run();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service is dropped. setupDone stays true, so later stored queries are
                // refused with code 3.
                service = null;
            }
        };
        Intent intent = new Intent(BILLING_ACTION);
        // An explicit package is needed because bindService rejects implicit intents on newer
        // platform versions.
        intent.setPackage("com.android.vending");
        serviceBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // A refused bind gets no connection callback, so setup is finished here and any stored
        // query is answered at once.
        if (!serviceBound) {
            setupDone = true;
            runPendingQuery();
        }
    }

    /** Runs the query stored in skuQuery once set up, or refuses it when there is no service. */
    private void runPendingQuery() {
        // Called both from the connection callback and after the product ids arrive; with nothing
        // stored there is nothing to do.
        if (skuQuery == null) {
            return;
        }
        if (service != null) {
            skuQuery.execute();
        } else {
            skuQuery = null;
            // Example: when the bind is refused, a stored query ends here with code 3 and a null
            // inventory.
            callback.onSkuDetailsResult(new IabResult(3, "Billing service unavailable on device."), null);
        }
    }

    /** Asks the purchase server for the product ids; binds the billing service if not yet done. */
    public void start() {
        // A second start() reuses the existing connection instead of binding again.
        if (serviceConnection == null) {
            startSetup(null);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                List<String> productIds = null;
                try {
                    // Runs on this worker so the main thread is not held while the purchase server
                    // answers.
                    productIds = request.queryProductList();
                    result = new IabResult(0, "Product ids queried.");
                } catch (IabException e) {
                    result = new IabResult(e.response, e.getMessage());
                }
                final IabResult idsResult = result;
                final List<String> ids = productIds;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The callback may store a SkuQuery in skuQuery here. If setup is not done
                        // yet, onServiceConnected runs it later instead.
                        callback.onProductIdsResult(idsResult, ids);
                        // a query the callback stored for later: the service won't come any more
                        if (setupDone) {
                            runPendingQuery();
                        }
                    }
                });
            }
        }, "BillingProductIds").start();
    }

    /** Has the purchase server verify a purchase; the verifier hears the answer on the main thread. */
    public void verifyPurchase(final String signedData, final String signature, final String payload,
                               final SignatureVerifier verifier) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The verifier hears only true or false, with no result code.
                final boolean verified = request.verifyPurchase(signedData, signature, payload);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        verifier.onVerified(verified);
                    }
                });
            }
        }, "BillingVerify").start();
    }

    /**
     * Opens the store's purchase screen for the product; its answer comes back through
     * handleActivityResult. A refusal by the store ends at onPurchaseResult.
     */
    public void purchase(Activity activity, String sku, String itemType, String payload) {
        IabResult result;
        try {
            // service must already be connected. The payload is handed to the store with the buy
            // request.
            Bundle buy = service.getBuyIntent(3, context.getPackageName(), sku, itemType, payload);
            int response = responseCode(buy);
            if (response == 0) {
                PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
                // Remembered for handleActivityResult, which builds the Purchase with this type. A
                // second purchase() before the answer arrives replaces it.
                purchasingItemType = itemType;
                // The empty fill-in Intent and zero flags leave the store's intent unchanged. The
                // answer reaches the activity's onActivityResult with PURCHASE_REQUEST_CODE.
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(-1004, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(-1001, "Remote exception while starting purchase flow");
        }
        // Reached only when the screen could not be opened. A nonzero store answer is passed on as
        // its own code, with no purchase.
        callback.onPurchaseResult(result, null);
    }

    /**
     * The answer of the store's purchase screen. A bought item goes to the server for
     * verification, and onPurchaseResult follows with its outcome.
     *
     * @return false when the request code is not the purchase's
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST_CODE) {
            return false;
        }
        // Checked before the result code, so missing data is reported as -1002 whatever the screen
        // returned.
        if (data == null) {
            callback.onPurchaseResult(new IabResult(-1002, "Null data in IAB result"), null);
            return true;
        }
        // With no extras, responseCode answers -1002. A RESULT_OK without extras therefore reaches
        // the "Problem purchasing item" branch with -1002.
        int response = responseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (resultCode == Activity.RESULT_OK && response == 0) {
            if (purchaseData == null || dataSignature == null) {
                callback.onPurchaseResult(new IabResult(-1008, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            final Purchase purchase;
            try {
                // Parsed before verification, so data the JSON parser rejects is never sent to the
                // server.
                purchase = new Purchase(purchasingItemType, purchaseData, dataSignature);
            } catch (JSONException e) {
                callback.onPurchaseResult(new IabResult(-1002, "Failed to parse purchase data."), null);
                return true;
            }
            callback.onVerificationStarted();
            // The payload sent to the server is always null here. The purchase string and
            // signature are passed exactly as the store returned them.
            verifyPurchase(purchaseData, dataSignature, null, new SignatureVerifier() {
                @Override
                public void onVerified(boolean verified) {
                    if (verified) {
                        callback.onPurchaseResult(new IabResult(0, "Success"), purchase);
                    } else {
                        callback.onPurchaseResult(new IabResult(-1003, "Signature verification failed for sku " + purchase.sku), purchase);
                    }
                }
            });
        } else if (resultCode == Activity.RESULT_OK) {
            // The store finished but refused, so its own response code is passed on.
            callback.onPurchaseResult(new IabResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onPurchaseResult(new IabResult(-1005, "User canceled."), null);
        } else {
            callback.onPurchaseResult(new IabResult(-1006, "Unknown purchase response."), null);
        }
        // True means the request code was handled, even though a verified purchase is reported
        // later from the verifier.
        return true;
    }

    /**
     * Consumes the bought in-app items at the store; onConsumeResult follows once, with the
     * first failure or else the last item.
     */
    public void consume(final List<Purchase> purchases) {
        // Captured before the thread starts, as in SkuQuery.execute.
        final IInAppBillingService store = service;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Purchase reported = null;
                IabResult result = null;
                // Items are consumed in list order, and the loop stops at the first failure;
                // earlier items stay consumed. Example: with three items where the second is
                // answered 8, the callback gets the second purchase and code 8, and the third is
                // never sent.
                for (Purchase purchase : purchases) {
                    reported = purchase;
                    // Only in-app items are consumable. A subs item stops the loop with -1010
                    // before any store call is made for it.
                    if (!"inapp".equals(purchase.itemType)) {
                        result = new IabResult(-1010, "Items of type '" + purchase.itemType + "' can't be consumed.");
                        break;
                    }
                    try {
                        int response = store.consumePurchase(3, context.getPackageName(), purchase.token);
                        if (response != 0) {
                            result = new IabResult(response, "Error consuming sku " + purchase.sku);
                            break;
                        }
                        // Each success overwrites the result, so only the last item's success is
                        // reported.
                        result = new IabResult(0, "Successful consume of sku " + purchase.sku);
                    } catch (RemoteException e) {
                        result = new IabResult(-1001, "Remote exception while consuming. PurchaseInfo: " + purchase.originalJson);
                        break;
                    }
                }
                final Purchase consumed = reported;
                final IabResult consumeResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onConsumeResult(consumed, consumeResult);
                    }
                });
            }
        }, "BillingConsume").start();
    }

    /** The purchases of one item type that the store reports as owned, into the inventory. */
    private void queryPurchases(IInAppBillingService store, String itemType, Inventory inventory)
            throws RemoteException, JSONException, IabException {
        String continuation = null;
        // Owned items can come in several pages. Each answer's continuation token is passed back
        // until none is returned.
        do {
            Bundle owned = store.getPurchases(3, context.getPackageName(), itemType, continuation);
            int response = responseCode(owned);
            if (response != 0) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (data == null || signatures == null) {
                throw new IabException(-1002, "Bundle returned from getPurchases() doesn't contain required fields.");
            }
            // Purchase data and signatures are paired by index.
            for (int i = 0; i < data.size(); i++) {
                Purchase purchase = new Purchase(itemType, data.get(i), signatures.get(i));
                // Keyed by sku, so a sku that appears on two pages keeps the later purchase.
                inventory.purchases.put(purchase.sku, purchase);
            }
            continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuation != null);
    }

    /** RESPONSE_CODE of a store answer; a missing code means 0 (OK), no answer -1002. */
    private static int responseCode(Bundle bundle) {
        // A missing bundle counts as a malformed answer.
        if (bundle == null) {
            return -1002;
        }
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            return 0;
        }
        // The code may arrive as a Long or an Integer. A Long is narrowed to int, so 7L becomes 7.
        return code instanceof Long ? (int) ((Long) code).longValue() : ((Integer) code).intValue();
    }
}
