// Stand-in for the Amazon in-app purchasing user data answer: the user id and marketplace.
package com.amazon.device.iap.model;

public class UserDataResponse {
    private final String userId;
    private final String marketplace;

    public UserDataResponse(String userId, String marketplace) {
        this.userId = userId;
        this.marketplace = marketplace;
    }

    public String getUserId() {
        return userId;
    }

    public String getMarketplace() {
        return marketplace;
    }
}
