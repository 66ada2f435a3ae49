// Stand-in for the Amazon in-app purchasing purchase updates answer: the user and the receipts it
// owns.
package com.amazon.device.iap.model;

import java.util.List;

public class PurchaseUpdatesResponse {
    private final String userId;
    private final List<Receipt> receipts;

    public PurchaseUpdatesResponse(String userId, List<Receipt> receipts) {
        this.userId = userId;
        this.receipts = receipts;
    }

    public String getUserId() {
        return userId;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }
}
