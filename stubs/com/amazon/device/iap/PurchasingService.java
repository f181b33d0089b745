// Stand-in for the Amazon Appstore SDK (com.amazon.device.iap), which no registry here serves:
// only the members PremiumHelper calls. Not packaged; an app brings the real SDK.
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers as an unpaid user's store: purchase updates come back SUCCESSFUL with no receipts, a purchase FAILED,
 * or ALREADY_PURCHASED for an owned sku. Only a test's own call to a static test* method gives the user an owned
 * sku or lets the next purchase succeed.
 */
public final class PurchasingService {
    private static final List<Receipt> owned = new ArrayList<>();
    private static Receipt nextPurchase;
    private static PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void getPurchaseUpdates(boolean reset) {
        listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<>(owned)));
    }

    public static void purchase(String sku) {
        Receipt bought = nextPurchase;
        nextPurchase = null;
        for (Receipt receipt : owned) {
            if (receipt.getSku().equals(sku)) {
                listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.ALREADY_PURCHASED, null));
                return;
            }
        }
        if (bought != null && bought.getSku().equals(sku)) {
            owned.add(bought);
            listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, bought));
        } else {
            listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null));
        }
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        for (Receipt receipt : owned) {
            if (receipt.getReceiptId().equals(receiptId)) {
                receipt.fulfillment = result;
            }
        }
    }

    /** Test only: the user owns this sku. */
    public static Receipt testOwn(String sku) {
        Receipt receipt = new Receipt(sku);
        owned.add(receipt);
        return receipt;
    }

    /** Test only: the next purchase of this sku succeeds with the receipt returned. */
    public static Receipt testSucceedNextPurchase(String sku) {
        nextPurchase = new Receipt(sku);
        return nextPurchase;
    }

    /** Test only: back to a user who owns nothing. */
    public static void testReset() {
        owned.clear();
        nextPurchase = null;
        listener = null;
    }
}
