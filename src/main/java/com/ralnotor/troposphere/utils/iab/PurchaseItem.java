/*
 * Wraps a purchase's JSON record and adds end_date and is_active, both derived from it. The sku
 * comes from product_id and alone decides equality, hashing and ordering, so two items with the
 * same sku count as equal in sets and sort together.
 */
package com.ralnotor.troposphere.utils.iab;

import androidx.annotation.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsonmap.JSONObject;

public class PurchaseItem implements Comparable<PurchaseItem> {
    public final static String          PRODUCT_ID      = "product_id";
    public final static String          IS_SUBSCRIPTION = "is_subscription";
    public              JSONObject      product;
    public              boolean         isSubscription;
    public              String          sku;
    public              Purchase        purchase;

    /**
     * Order matters: sku and isSubscription must be set before getEndDate runs, and end_date must
     * be stored before isActive reads it.
     */
    public PurchaseItem(JSONObject product) {
        sku = product.getString(PRODUCT_ID);
        this.product = product;
        isSubscription = product.optBoolean(IS_SUBSCRIPTION);
        product.put("end_date", getEndDate());
        product.put("is_active", isActive());
    }

    /**
     * Subscriptions always count as active. Otherwise optLong yields -1 when no usable end date is
     * stored, which means no expiry; an end date in the future is active and one in the past is
     * not.
     */
    public boolean isActive() {
        if (isSubscription) return true;

        long end = product.optLong("end_date", -1);
        return (end < 0 || end > System.currentTimeMillis());
    }

    /**
     * Subscriptions and lifetime skus get no end date. Otherwise the whole sku must end in
     * ".<digits>.days": for "pro.30.days" the end is start_date plus 30 × 86,400,000 =
     * 2,592,000,000 ms. Any other sku yields null.
     */
    private Long getEndDate() {
        if (isSubscription || sku.endsWith("lifetime")) return null;

        long start = product.getLong("start_date");
        Matcher daysMatch = Pattern.compile(".*?\\.(\\d+)\\.days").matcher(sku);
        if (daysMatch.matches()) {
            // The long literal keeps the multiplication in long arithmetic, so the day count times
            // milliseconds is not computed as an int.
            start += Integer.parseInt(daysMatch.group(1)) * (24 * 60 * 60 * 1000L); // daysInMs
            return start;
        }
        return null;
    }

    @Override
    public String toString() {
        return String.format("PurchaseItem: %s -> %s", sku, product);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PurchaseItem) {
            PurchaseItem item = (PurchaseItem) o;
            return sku.equals(item.sku);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return sku.hashCode();
    }

    @Override
    public int compareTo(@NonNull PurchaseItem purchaseItem) {
        return sku.compareTo(purchaseItem.sku);
    }
}
