/*
 * Runs one in-app purchase as a state machine kept in state. queryProducts moves IDLE to
 * QUERY_PRODUCT_IDS and starts BillingHelper, whose callbacks advance through QUERY_SKUS, then
 * PURCHASING or WAIT_USER_PRODUCT_PROMPT, VERIFYING for an owned subscription and CONSUMING,
 * before the flow returns to IDLE. Outcomes are reported through a Listener created by reflection
 * from a class stored in the arguments. Results can arrive while the fragment is paused, so
 * resumed decides whether the listener is called at once or whether pendingNotice and
 * awaitingVerification hold a prompt for onResume. The billing callbacks return early while
 * billing is null.
 */
package app.scan;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.telteno.billing.v3.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * A fragment for handling in-app purchases
 */
public class PurchaseFragment extends Fragment implements BillingHelper.Callback {

    /**
     * The ordinal is what onSaveInstanceState stores and onActivityCreated indexes back into
     * values(), so reordering or inserting constants changes what a saved number restores to.
     */
    public enum State {
        IDLE,
        QUERY_PRODUCT_IDS,
        QUERY_SKUS,
        WAIT_USER_PRODUCT_PROMPT,
        PURCHASING,
        VERIFYING,
        CONSUMING
    }

    /**
     * Each billing callback asserts the step it expects with junit Assert, which throws
     * AssertionFailedError when a callback arrives in another step.
     */
    public State state;
    public BillingHelper billing;
    public Listener listener;
    public String payload;
    /**
     * True between onResume and onPause. Callbacks check it to choose between calling the listener
     * now and deferring to onResume.
     */
    private boolean resumed;
    /**
     * Set when a result arrives while paused; onResume clears it and calls onUserPrompt once.
     */
    private boolean pendingNotice;
    /**
     * Set by onVerificationStarted and cleared by the purchase-failure and consume paths; if still
     * set at onResume, error 4 is shown.
     */
    private boolean awaitingVerification;

    /**
     * purchase listener
     */
    public interface Listener {
        void onPayloadLoaded(String product);

        void onUserPrompt(FragmentActivity fragmentActivity);

        /**
         * prompt user to choose a product to purchase
         *
         * @param skuDetailsList A list of SKU details a user can purchase
         */
        void onProductPrompt(FragmentManager fragmentManager, List<SkuDetails> skuDetailsList, String tag);

        void onPurchaseStarted(FragmentManager fragmentManager);

        /**
         * error message to show to the user
         */
        void onErrorPrompt(int message, FragmentActivity fragmentActivity);

        /**
         * @param purchaseToken Token of purchase.
         */
        void onMessagePrompt(FragmentActivity fragmentActivity, String purchaseToken);

        void onFailed(int code);
    }

    /**
     * The observer class must have an accessible no-argument constructor, since onActivityCreated
     * instantiates it reflectively. type is fixed at 2, payload and oneidtoken start null, and
     * subscriptions are off.
     */
    public static final PurchaseFragment newInstance(final String url,
                                                     final String appId,
                                                     final Class<? extends Listener> observer,
                                                     final String uuid) {
        final PurchaseFragment fragment = new PurchaseFragment();
        final Bundle arguments = new Bundle();
        arguments.putString("url", url);
        arguments.putInt("type", 2);
        arguments.putString("appid", appId);
        arguments.putString("payload", null);
        arguments.putSerializable("observer", observer);
        arguments.putString("oneidtoken", null);
        arguments.putBoolean("enablesubscriptions", false);
        arguments.putString("uuid", uuid);
        arguments.putBoolean("enablellog", true);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its state and billing, across activity recreation.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final boolean enableLLog = getArguments().getBoolean("enablellog");
        final Class<? extends Listener> observer = (Class<? extends Listener>) getArguments().getSerializable("observer");
        try {
            // A missing or inaccessible constructor becomes a RuntimeException and aborts activity
            // creation.
            listener = observer.newInstance();
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
        payload = getArguments().getString("payload");
        final String url = getArguments().getString("url");
        final int type = getArguments().getInt("type");
        final String appId = getArguments().getString("appid");
        final String oneIDToken = getArguments().getString("oneidtoken");
        final boolean exSubs = getArguments().getBoolean("enablesubscriptions");
        final String uuid = getArguments().getString("uuid");

        final PaymentRequest request = PaymentRequest.create(url, type, appId, oneIDToken, uuid);

        // The saved step only chooses which prompt to show: WAIT_USER_PRODUCT_PROMPT calls
        // onPurchaseStarted and every other step calls onUserPrompt. The state is reset to IDLE
        // just after, whatever was saved.
        if (savedInstanceState != null) {
            state = State.values()[savedInstanceState.getInt("state")];
            switch (state) {
                case QUERY_SKUS:
                case VERIFYING:
                case IDLE:
                case PURCHASING:
                case QUERY_PRODUCT_IDS:
                case CONSUMING:
                    listener.onUserPrompt(getActivity());
                    break;
                case WAIT_USER_PRODUCT_PROMPT:
                    listener.onPurchaseStarted(getFragmentManager());
            }
        }
        state = State.IDLE;
        // A fresh BillingHelper is built on each run of this method, with this fragment as its
        // callback and the request built above.
        billing = new BillingHelper(getActivity(), this, request);
        billing.enableSubscriptions = exSubs;

        billing.setPayload(payload);
    }


    /**
     * Query SKUs product details
     *
     * @param payload payload to be verified
     */
    public final void queryProducts(final String payload) {
        // Calls are dropped unless billing exists and the flow is IDLE, so a second call made
        // during a purchase has no effect.
        if (null == billing) {
            //Billing ref could be resetted.
            return;
        }

        if (state != State.IDLE) {
            return;
        }

        this.payload = payload;
        state = State.QUERY_PRODUCT_IDS;

        // Message code 0 is sent before billing.start(), whose product id result arrives in
        // onProductIdsResult.
        listener.onErrorPrompt(0, getActivity());

        billing.start();
    }

    @Override
    public final void onPayloadReady(final String payload) {
        // A null payload is ignored; otherwise the flow starts as if queryProducts had been
        // called.
        if (null != payload) {
            queryProducts(payload);
        }
    }

    @Override
    public final void onProductIdsResult(final IabResult productIdsResult, final List<String> productIds) {
        if (null == billing) {
            //billing ref can be resetted.
            return;
        }

        Assert.assertTrue(state == State.QUERY_PRODUCT_IDS);

        // A nonzero response returns to IDLE. When resumed, error 1 is shown; when paused, only
        // pendingNotice is set, so onResume later calls onUserPrompt without an error code.
        if (productIdsResult.response != 0) {
            state = State.IDLE;
            if (resumed) {
                listener.onUserPrompt(getActivity());
                listener.onErrorPrompt(1, getActivity());
            } else {
                pendingNotice = true;
            }
            return;
        }

        // No products ends the flow with a null purchase token, and this happens even while
        // paused.
        if (productIds.isEmpty()) {
            state = State.IDLE;
            listener.onMessagePrompt(getActivity(), null);
            return;
        }
        // Next step: Query the details of the products that this package has
        state = State.QUERY_SKUS;
        billing.skuQuery = billing.new SkuQuery(productIds);
        // The query only runs here when billing.service is connected. Otherwise it is left stored in
        // skuQuery.
        if (null != billing.service) {
            billing.skuQuery.execute();
        }
    }

    @Override
    public final void onSkuDetailsResult(final IabResult skuDetailsResult, final Inventory inventory) {
        if (null == billing) {
            //billing ref can be resetted.
            return;
        }

        // This check runs before the assertion, so a SKU result that arrives after the flow has
        // gone back to IDLE is dropped quietly.
        if (state == State.IDLE) {
            return;
        }

        Assert.assertTrue(state == State.QUERY_SKUS);

        if (skuDetailsResult.response != 0) {
            if (resumed) {
                listener.onUserPrompt(getActivity());
                // Response codes map to messages: -1003 gives 3, -1011 gives 5, and any other
                // failure gives 1.
                if (skuDetailsResult.response == -1003) {
                    listener.onErrorPrompt(3, getActivity());
                } else if (skuDetailsResult.response == -1011) {
                    listener.onErrorPrompt(5, getActivity());
                } else {
                    listener.onErrorPrompt(1, getActivity());
                }
                state = State.IDLE;
            } else {
                pendingNotice = true;
                state = State.IDLE;
            }
            return;
        }

        final List<Purchase> ownedProducts = new ArrayList<Purchase>();
        // The loop runs over a copy of the purchases. The first subscription found starts
        // verification and returns, so any later purchases are not handled in this call; other
        // purchases are collected for consumption.
        for (final Purchase purchase : new ArrayList<Purchase>(inventory.purchases.values())) {
            if (purchase.itemType.equals("subs")) {
                final String payload = Purchase.encode(this.payload);
                final Object[] logArgs = {Purchase.encode(purchase.orderId), payload};
                // The order matters: onVerificationStarted asserts PURCHASING before it moves to
                // VERIFYING.
                state = State.PURCHASING;
                onVerificationStarted();
                billing.verifyPurchase(
                        purchase.originalJson,
                        purchase.signature,
                        payload,
                        new BillingHelper.SignatureVerifier() {
                            @Override
                            public void onVerified(final boolean verified) {
                                // Both outcomes go through onPurchaseResult: verified gives
                                // response 0, which leads to CONSUMING; unverified gives -1003,
                                // which shows error 3 or calls onFailed(3).
                                if (verified) {
                                    onPurchaseResult(
                                            new IabResult(0, "Success"),
                                            purchase);
                                } else {
                                    final IabResult result = new IabResult(
                                            -1003,
                                            "Signature verification failed for sku " + purchase.sku);
                                    onPurchaseResult(result, purchase);
                                }
                            }
                        }
                );
                return;
            } else {
                ownedProducts.add(purchase);
            }
        }
        // Owned non-subscription items are consumed first, and onConsumeResult then ends the flow,
        // so unowned SKUs are not offered in the same pass.
        if (ownedProducts.size() > 0) {
            // Burn in-app items
            state = State.CONSUMING;
            billing.consume(ownedProducts);
        } else {
            if (resumed) {
                listener.onUserPrompt(getActivity());
                // The choice depends on the SKU count: 0 shows error 2, 1 is bought directly, and
                // 3 makes the listener prompt the user to choose.
                final List<SkuDetails> unowned = new ArrayList<SkuDetails>(inventory.skus.values());
                if (unowned.size() == 0) {
                    listener.onErrorPrompt(2, getActivity());
                    state = State.IDLE;
                } else {
                    // Start purchase process
                    if (unowned.size() == 1) {
                        state = State.PURCHASING;
                        listener.onPayloadLoaded(unowned.get(0).productId);
                        // Uses the payload field from queryProducts; the result is expected in
                        // onPurchaseResult.
                        billing.purchase(getActivity(), unowned.get(0).productId, unowned.get(0).type, payload);
                    } else {
                        // Let the user choose between the available SKUs
                        state = State.WAIT_USER_PRODUCT_PROMPT;
                        listener.onProductPrompt(getFragmentManager(), new ArrayList<SkuDetails>(inventory.skus.values()), getTag());
                    }
                }
            } else {
                //Skip the purchase process when GUI is not active
                pendingNotice = true;
                state = State.IDLE;
            }
        }
    }

    @Override
    public final void onPurchaseResult(final IabResult purchaseResult, final Purchase purchase) {
        if (null == billing) {
            //billing ref can be resetted.
            return;
        }

        Assert.assertTrue(state == State.PURCHASING || state == State.VERIFYING);

        if (purchaseResult.response != 0) {
            // Only a failed verification adds onUserPrompt, or defers it; a failure in PURCHASING
            // shows only the error.
            if (state == State.VERIFYING) {
                if (resumed) {
                    listener.onUserPrompt(getActivity());
                } else {
                    pendingNotice = true;
                }
            }
            // While resumed, failures map to messages: -1005 gives 7, -1003 gives 3 and any other
            // gives errorMessage. While paused, they call onFailed with 4, 3 or 2.
            int errorMessage = 1;
            switch (purchaseResult.response) {
                case -1005:
                    if (resumed) {
                        listener.onErrorPrompt(7, getActivity());
                    } else {
                        listener.onFailed(4);
                    }
                    break;
                case -1003:
                    if (resumed) {
                        listener.onErrorPrompt(3, getActivity());
                    } else {
                        listener.onFailed(3);
                    }
                    break;
                default:
                    if (resumed) {
                        listener.onErrorPrompt(errorMessage, getActivity());
                    } else {
                        listener.onFailed(2);
                    }
                    break;
            }
            // Clearing this stops onResume from also reporting error 4 for a verification that has
            // already ended.
            awaitingVerification = false;
            state = State.IDLE;
            return;
        }
        // Burn purchased in-app item
        state = State.CONSUMING;
        // Subscriptions are not sent to billing.consume. A synthetic success result ends the flow
        // at once and delivers the purchase token.
        if (null != purchase && purchase.itemType.equals("subs")) {
            // Don't consume subscriptions
            onConsumeResult(purchase, new IabResult(0, "Don't consume 'subs' item."));
        } else {
            final List<Purchase> purchaseList = new ArrayList<Purchase>();
            purchaseList.add(purchase);
            billing.consume(purchaseList);
        }
    }

    @Override
    public final void onConsumeResult(final Purchase purchase, final IabResult consumeResult) {
        if (null == billing) {
            //billing ref can be resetted.
            return;
        }

        // The prompt or pendingNotice comes first, then the outcome. Success gives onMessagePrompt
        // with the token, or onFailed(1) while paused. Failure gives error 1, or onFailed(2) while
        // paused.
        Assert.assertTrue(state == State.CONSUMING);
        awaitingVerification = false;
        state = State.IDLE;
        if (resumed) {
            listener.onUserPrompt(getActivity());
        } else {
            pendingNotice = true;
        }
        if (consumeResult.response == 0) {
            if (resumed) {
                listener.onMessagePrompt(getActivity(), purchase.token);
            } else {
                listener.onFailed(1);
            }
        } else {
            if (resumed) {
                listener.onErrorPrompt(1, getActivity());
            } else {
                listener.onFailed(2);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.resumed = true;

        // If both flags are set, error 4 is reported before onUserPrompt.
        if (awaitingVerification) {
            awaitingVerification = false;
            listener.onErrorPrompt(4, getActivity());
        }
        if (pendingNotice) {
            pendingNotice = false;
            listener.onUserPrompt(getActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any billing result that arrives after this point is deferred until onResume, not shown.
        this.resumed = false;
    }

    @Override
    public final void onVerificationStarted() {
        if (null == billing) {
            //billing ref can be resetted.
            return;
        }
        Assert.assertTrue(state == State.PURCHASING);
        // Stays VERIFYING until onPurchaseResult, which accepts this step as well as PURCHASING.
        state = State.VERIFYING;
        // Reported on resume unless the verification result arrives first
        awaitingVerification = true;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Only the step's ordinal is saved; onActivityCreated uses it to choose a prompt and then
        // resets to IDLE.
        outState.putInt("state", state.ordinal());
    }

}
