// Plain stand-in for the in-app billing sample helper that GooglePlayStore is written against (the
// billing service is not rebuilt): one purchase that the store says the user owns.
package com.ralnotor.troposphere.utils.iab;

public class Purchase {
    private final String itemType;
    private final String sku;
    private final String orderId;
    private final String token;
    private final long purchaseTime;
    private final String developerPayload;

    /**
     * Fields are given directly; the sample parses purchase JSON and keeps its signature.
     */
    public Purchase(String itemType, String sku, String orderId, String token, long purchaseTime, String developerPayload) {
        this.itemType = itemType;
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
        this.purchaseTime = purchaseTime;
        this.developerPayload = developerPayload;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
