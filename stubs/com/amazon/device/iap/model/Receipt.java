// Stand-in for the Amazon Appstore SDK (com.amazon.device.iap), which no registry here serves:
// only the members PremiumHelper calls. Not packaged; an app brings the real SDK.
package com.amazon.device.iap.model;

public class Receipt {
    private static int ids;

    private final String sku;
    private final String receiptId = "receipt-" + ++ids;
    /** Recorded by PurchasingService.notifyFulfillment; null until then. */
    public FulfillmentResult fulfillment;

    public Receipt(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getReceiptId() {
        return receiptId;
    }
}
