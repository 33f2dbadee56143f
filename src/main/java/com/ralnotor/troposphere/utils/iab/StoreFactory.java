/*
 * Builds a GooglePlayStore for a listener that must also be a BaseController, attaches the
 * listener and then passes the skus. Any exception, a failed cast included, makes createStore
 * return null.
 */
package com.ralnotor.troposphere.utils.iab;

import com.ralnotor.troposphere.core.BaseController;

import java.util.List;

public class StoreFactory {
    private StoreFactory() {
    }

    public static Store createStore(StoreListener listener, List<String> skus) {
        try {
            Store store = new GooglePlayStore((BaseController) listener);
            store.setStoreListener(listener);
            // If setup has not finished yet, this returns false, but the skus are kept for the
            // later details fetch.
            store.setSkus(skus, null);
            return store;
        } catch (Exception ex) {
            return null;
        }
    }
}
