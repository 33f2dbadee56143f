// Plain stand-in for the in-app billing sample helper that GooglePlayStore is written against (the
// billing service is not rebuilt): it answers unpaid. Setup succeeds, the inventory holds no purchase and
// no SKU details, a purchase flow ends cancelled by the user without a purchase, and consuming
// fails since nothing is owned. Listeners are called on the main thread, as the real helper does.
package com.ralnotor.troposphere.utils.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class IabHelper {
    private static final String TAG = "IabHelper";
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory, Object forward);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public boolean mDisposed;
    public boolean mAsyncInProgress;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean debug;

    /**
     * Both arguments are ignored: no billing service is bound and the key is never checked.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        main.post(() -> listener.onIabSetupFinished(new IabResult(0, "Setup successful.")));
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> itemSkus, List<String> subsSkus) throws IabException {
        if (debug) {
            Log.d(TAG, "queryInventory " + itemSkus);
        }
        return new Inventory();
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, null, listener, null);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener, Object forward) {
        // The sample helper throws IllegalStateException if an async operation is already running;
        // here the flag is set but never checked.
        mAsyncInProgress = true;
        main.post(() -> {
            mAsyncInProgress = false;
            listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory(), forward);
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String developerPayload) {
        Log.i(TAG, "purchase of " + sku + " (" + itemType + "): no purchase");
        main.post(() -> listener.onIabPurchaseFinished(
                new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null));
    }

    /**
     * Always false, whereas the real helper handles a result whose request code matches its
     * purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        main.post(() -> listener.onConsumeFinished(purchase,
                new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned.")));
    }

    public void dispose() {
        mDisposed = true;
    }
}
