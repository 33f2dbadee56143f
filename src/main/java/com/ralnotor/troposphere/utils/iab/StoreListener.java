/*
 * The callbacks through which a Store reports purchases, consume results, listing details and
 * errors; setSkuDetails gets back the forward object that was given to setSkus.
 */
package com.ralnotor.troposphere.utils.iab;

import java.util.ArrayList;

import org.jsonmap.JSONArray;

public interface StoreListener {
    void onRefreshPurchases(ArrayList<PurchaseItem> products);

    void onConsumeSuccess();

    void onConsumeFail(String message);

    void onPurchase(PurchaseItem product);

    void setSkuDetails(JSONArray skuDetails, Object forward);

    void setError(int resultCode, String message);

    void setPurchaseError(String message);
}
