// Stand-in for Google Play Billing (com.android.billingclient:billing 3.x), which no registry here serves:
// only the members PremiumHelper calls. Not packaged; an app brings the real library.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Answers as an unpaid user's store: the connection succeeds (posted to the main thread), nothing is owned,
 * SKU details come back for the SKUs asked and every billing flow ends with USER_CANCELED. Only a test's own call
 * to a static test* method gives the user an owned purchase or lets the next flow end PURCHASED or PENDING.
 */
public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static final List<Purchase> owned = new ArrayList<>();
    private static Purchase nextFlowPurchase;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        new Handler(Looper.getMainLooper()).post(
                () -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> ofType = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (purchase.skuType.equals(skuType)) {
                ofType.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(ofType);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku, params.skuType));
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase bought = nextFlowPurchase;
        nextFlowPurchase = null;
        if (bought == null || !bought.getSku().equals(params.skuDetails.getSku())) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        } else {
            bought.skuType = params.skuDetails.skuType;
            owned.add(bought);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(bought));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
            }
        }
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
    }

    /** Test only: the user owns a purchased, unacknowledged sku of this type. */
    public static Purchase testOwn(String sku, String skuType) {
        Purchase purchase = new Purchase(sku, Purchase.PurchaseState.PURCHASED);
        purchase.skuType = skuType;
        owned.add(purchase);
        return purchase;
    }

    /** Test only: the next billing flow for this sku ends in this state with the purchase returned. */
    public static Purchase testEndNextFlow(String sku, int purchaseState) {
        nextFlowPurchase = new Purchase(sku, purchaseState);
        return nextFlowPurchase;
    }

    /** Test only: back to a user who owns nothing. */
    public static void testReset() {
        owned.clear();
        nextFlowPurchase = null;
    }
}
