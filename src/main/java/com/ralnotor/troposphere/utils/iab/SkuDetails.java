/*
 * Parses one listing JSON string into the fields that refreshDetails reads. Each key is read with
 * optString, so a missing key leaves an empty string instead of throwing, and only malformed JSON
 * raises JSONException. The raw string is kept for toString.
 */
package com.ralnotor.troposphere.utils.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {
    /**
     * Set by the caller; the one-argument constructor uses "inapp".
     */
    String mItemType;
    String mSku;
    String mType;
    String mPrice;
    String mTitle;
    String mDescription;
    String mJson;
    String mPriceCurrencyCode;
    String mIntroductoryPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this("inapp", jsonSkuDetails);
    }

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        mPriceCurrencyCode = o.optString("price_currency_code");
        mIntroductoryPrice = o.optString("introductoryPrice");
    }

    String getSku() { return mSku; }
    public String getType() { return mType; }
    String getPrice() { return mPrice; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    String getPriceCurrencyCode() { return mPriceCurrencyCode; }
    String getIntroductoryPrice() { return mIntroductoryPrice; }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
