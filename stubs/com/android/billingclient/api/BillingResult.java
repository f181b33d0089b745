// Stand-in for Google Play Billing (com.android.billingclient:billing 3.x), which no registry here serves:
// only the members PremiumHelper calls. Not packaged; an app brings the real library.
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
