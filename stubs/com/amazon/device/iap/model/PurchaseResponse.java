// Stand-in for the Amazon in-app purchasing purchase answer: its status, the user and the receipt
// (null when it failed).
package com.amazon.device.iap.model;

public class PurchaseResponse {
    public enum RequestStatus {
        SUCCESSFUL, FAILED
    }

    private final RequestStatus requestStatus;
    private final String userId;
    private final Receipt receipt;

    public PurchaseResponse(RequestStatus requestStatus, String userId, Receipt receipt) {
        this.requestStatus = requestStatus;
        this.userId = userId;
        this.receipt = receipt;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public String getUserId() {
        return userId;
    }

    public Receipt getReceipt() {
        return receipt;
    }
}
