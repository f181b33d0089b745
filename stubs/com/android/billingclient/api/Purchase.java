// Stand-in for Google Play Billing (com.android.billingclient:billing 3.x), which no registry here serves:
// only the members PremiumHelper calls. Not packaged; an app brings the real library.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    private static int tokens;

    private final String sku;
    private final int state;
    private final String token = "token-" + ++tokens;
    String skuType;
    boolean acknowledged;

    Purchase(String sku, int state) {
        this.sku = sku;
        this.state = state;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return state;
    }

    public String getPurchaseToken() {
        return token;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
