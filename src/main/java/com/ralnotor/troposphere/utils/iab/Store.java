/*
 * The operations GooglePlayStore provides, with results delivered through the StoreListener passed
 * to setStoreListener.
 */
package com.ralnotor.troposphere.utils.iab;

import java.util.List;

public interface Store {
    void close();
    void consume(Object purchase);
    void setStoreListener(StoreListener listener);
    void buy(String sku, String mode);
    boolean setSkus(List<String> skus, Object forward);
    void refreshInventory();
    boolean isInitialized();
}
