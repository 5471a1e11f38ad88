package app.scan;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * Looks up a subscription purchase through {@link BillingHelper} and has it verified.
 */
public final class PurchaseFlow implements BillingHelper.Callback {
    public interface PurchaseCallback {
        /**
         * Called when done.
         *
         * @param token token of the verified purchase, or null if no purchase was completed.
         */
        void onComplete(String token);
    }
    
    public final BillingHelper helper;
    public final PurchaseCallback listener;
    
    /**
     * Current step of the purchase flow.
     */
    public PurchaseState state;
    
    /**
     * Passed on to the purchase verification.
     */
    public String pendingSku;
    
    /**
     * @param purchaseCallback this will be called when the flow finishes with results.
     */
    public PurchaseFlow(
            Context context,
            String sender,
            String url,
            PurchaseCallback purchaseCallback,
            String antiVirusType) {
        
        PaymentRequest paymentRequest = PaymentRequest.create(
                sender,
                2,
                url,
                null,
                antiVirusType);
                
        this.helper = new BillingHelper(context, this, paymentRequest);
        this.listener = purchaseCallback;
        
        this.helper.startSetup(null);
        // Starts in IDLE. onProductIdsResult asserts QUERY_PRODUCT_IDS, so the state has to be
        // moved there before the product query answers.
        this.state = PurchaseState.IDLE;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void onProductIdsResult(IabResult result, List<String> productIds) {
        // Assert.assertTrue throws AssertionFailedError when the flow is in any other state.
        Assert.assertTrue(state == PurchaseState.QUERY_PRODUCT_IDS);
        // Any nonzero value ends the flow and gives the listener a null token.
        if (result.response != 0) {
            state = PurchaseState.IDLE;
            listener.onComplete(null);
            return;
        }
        this.state = PurchaseState.QUERY_SKUS;
        BillingHelper helper = this.helper;
        helper.skuQuery = helper.new SkuQuery(productIds);
        // Without a connected service, the query is stored in skuQuery but not executed here.
        if (helper.service != null) {
            helper.skuQuery.execute();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void onSkuDetailsResult(IabResult result, Inventory inventory) {
        Assert.assertTrue(state == PurchaseState.QUERY_SKUS);
        if (inventory != null) {
            List<Purchase> purchases = new ArrayList<Purchase>(inventory.purchases.values());
        }
        
        if (inventory != null) {
            List<Purchase> purchases = new ArrayList<Purchase>(inventory.purchases.values());
            // Only the first purchase with itemType "subs" is verified. If there is none, the
            // listener gets null.
            for (final Purchase purchase : purchases) {
                if (purchase.itemType.equals("subs")) {
                    // The state passes through PURCHASING straight to VERIFYING, so the assertion
                    // in onPurchaseResult holds when the verifier answers.
                    this.state = PurchaseState.PURCHASING;
                    Assert.assertTrue(state == PurchaseState.PURCHASING);
                    state = PurchaseState.VERIFYING;
                    
                    this.helper.verifyPurchase(
                            purchase.originalJson, purchase.signature, pendingSku, new BillingHelper.SignatureVerifier() {
                                @Override
                                public void onVerified(boolean verified) {
                                    if (verified) {
                                        onPurchaseResult(new IabResult(0, "Success"), purchase);
                                    } else {
                                        // A failed verification still goes through
                                        // onPurchaseResult, with -1003, so the listener receives
                                        // null.
                                        IabResult result = new IabResult(-1003, "Signature verification failed for sku " + purchase.sku);
                                        onPurchaseResult(result, purchase);
                                    }
                                    
                                }
                            });
                    return;
                }
            }
        }
        listener.onComplete(null);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void onPurchaseResult(IabResult result, Purchase purchase) {
        Assert.assertTrue(state == PurchaseState.PURCHASING || state == PurchaseState.VERIFYING);
        // The token is passed on only for a zero value. The listener runs before the state returns
        // to IDLE.
        String token = result.response == 0 ? purchase.token : null;
        listener.onComplete(token);
        state = PurchaseState.IDLE;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void onConsumeResult(Purchase purchase, IabResult c) {
        Assert.assertTrue(state == PurchaseState.CONSUMING);
        listener.onComplete(null);
        state = PurchaseState.IDLE;
    }
    
    /**
     * Steps of the purchase flow.
     */
    public enum PurchaseState {
        IDLE, QUERY_PRODUCT_IDS, QUERY_SKUS, WAIT_USER_PRODUCT_PROMPT, PURCHASING, VERIFYING, CONSUMING,
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onVerificationStarted() {
        // Expects PURCHASING and moves on to VERIFYING.
        Assert.assertTrue(state == PurchaseState.PURCHASING);
        state = PurchaseState.VERIFYING;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void onPayloadReady(String sku) {
        
    }
}
