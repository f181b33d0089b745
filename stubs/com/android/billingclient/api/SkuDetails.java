// Stand-in for Google Play Billing (com.android.billingclient:billing 3.x), which no registry here serves:
// only the members PremiumHelper calls. Not packaged; an app brings the real library.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    final String skuType;

    SkuDetails(String sku, String skuType) {
        this.sku = sku;
        this.skuType = skuType;
    }

    public String getSku() {
        return sku;
    }
}
