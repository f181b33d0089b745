// Stand-in for the Amazon Appstore SDK (com.amazon.device.iap), which no registry here serves:
// only the members PremiumHelper calls. Not packaged; an app brings the real SDK.
package com.amazon.device.iap.model;

public class PurchaseResponse {
    public enum RequestStatus {
        SUCCESSFUL, FAILED, ALREADY_PURCHASED
    }

    private final RequestStatus status;
    private final Receipt receipt;

    public PurchaseResponse(RequestStatus status, Receipt receipt) {
        this.status = status;
        this.receipt = receipt;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public Receipt getReceipt() {
        return receipt;
    }
}
