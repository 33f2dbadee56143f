/*
 * Wraps the IabHelper billing helper behind the Store interface and turns its callbacks into
 * StoreListener events. The constructor starts asynchronous setup; on success it sets initialized
 * and queries owned purchases, and setSkus later queries again with product details. Every
 * inventory result goes through mGotInventoryListener, which reports owned purchases as
 * PurchaseItems and, when skus is set, starts refreshDetails to fetch listings on a worker thread
 * and post them back through mHandler. A purchase starts in buy, returns through onActivityResult
 * under RC_REQUEST and ends in mPurchaseFinishedListener; close nulls mHelper, which the callbacks
 * check so they can stop early.
 */
package com.ralnotor.troposphere.utils.iab;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.interfaces.ActivityResultHandler;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.util.ArrayList;
import java.util.List;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

class GooglePlayStore implements Store, ActivityResultHandler {

    private static final String TAG = "iab_ralnotor";
    /**
     * The same request code goes to launchPurchaseFlow and to the activity result handler
     * registration, so the purchase flow's result reaches handleActivityResult.
     */
    private static final int RC_REQUEST = 10285;
    IabHelper mHelper;
    /**
     * Created in the constructor, so runnables posted from refreshDetails run on the thread that
     * built the store; close sets it to null.
     */
    Handler mHandler;
    StoreListener storeListener;
    /**
     * Kept even when set before setup finishes, because the inventory listener reads it to decide
     * whether to fetch details.
     */
    List<String> skus;
    private BaseController mBaseController;
    /**
     * Set only after setup succeeds while mHelper is still present; setSkus and refreshInventory
     * do nothing until then.
     */
    private boolean initialized;

    GooglePlayStore(BaseController baseController) {
        final String base64PublicKey = Utils.rand();
        mHandler = new Handler();
        this.mBaseController = baseController;
        mHelper = new IabHelper(mBaseController.getActivity(), base64PublicKey);
        mHelper.enableDebugLogging(Utils.isLoggingEnabled());

        // Setup is asynchronous, so the constructor returns before initialized is set, and a setup
        // failure reaches the listener only if one is already attached.
        mHelper.startSetup(result -> {
            if (!result.isSuccess()) {
                TropoLogger.d(TAG, "Problem setting up in-app billing: %s", result);
                if (storeListener != null)
                    storeListener.setError(result.getResponse(), "Setup: " + result.getMessage());
                return;
            }

            // mHelper is null here if close ran before setup finished.
            if (mHelper == null) return;
            initialized = true;

            // The first query fetches owned purchases without product details and with no forward
            // value.
            mHelper.queryInventoryAsync(false, null, mGotInventoryListener, null);
        });

        // Registering under RC_REQUEST routes the purchase flow's activity result back into
        // onActivityResult.
        mBaseController.getActivity().addActivityResultHandler(RC_REQUEST, this);
    }

    /**
     * Once mHelper is null, pending inventory and purchase callbacks return early, and buy,
     * consume and refreshInventory do nothing.
     */
    @Override
    public void close() {
        mHelper.dispose();
        mHelper = null;
        mHandler = null;
    }

    @Override
    public void consume(Object o) {
        // The argument must be a Purchase, or the cast throws ClassCastException. If the helper is
        // gone or disposed, the consume is skipped and no listener event fires.
        Purchase purchase = (Purchase) o;

        if (mHelper != null && !mHelper.mDisposed) {
            mHelper.consumeAsync(purchase, (ignore, result) -> {
                if (storeListener != null) {
                    if (result.isSuccess()) {
                        storeListener.onConsumeSuccess();
                    } else {
                        storeListener.onConsumeFail(result.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper != null) {
            mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void setStoreListener(StoreListener listener) {
        this.storeListener = listener;
    }

    /**
     * Builds the JSON record handed to the listener. purchase_date is in seconds while start_date
     * keeps milliseconds: a purchase time of 1,700,000,000,123 ms gives purchase_date
     * 1,700,000,000 and start_date 1,700,000,000,123. is_lifetime is true when the sku ends with
     * "lifetime".
     */
    private PurchaseItem convertPurchaseToJSON(Purchase p, boolean isRestore) {
        boolean isSubscription = p.getItemType().equals("subs");

        JSONObject
                product =
                new JSONObject("product_id",
                               p.getSku(),
                               "is_subscription",
                               isSubscription,
                               "purchase_date",
                               (int) (p.getPurchaseTime() / 1000),
                               "transaction_id",
                               p.getOrderId(),
                               "start_date",
                               p.getPurchaseTime(),
                               "restored",
                               isRestore,
                               "token",
                               p.getToken(),
                               "is_inapp",
                               true,
                               "is_autorenew",
                               isSubscription,
                               "is_nonrenewing",
                               !isSubscription,
                               "is_lifetime",
                               p.getSku().endsWith("lifetime"));

        // When the order id is empty, the first 40 characters of the token are used as
        // transaction_id.
        if (TextUtils.isEmpty(product.optString("transaction_id"))) {
            product.put("transaction_id", p.getToken().substring(0, 40));
        }

        // The PurchaseItem constructor later overwrites is_active, and its isActive also returns
        // true for subscriptions.
        if (p.getItemType().equals("subs")) {
            product.put("is_active", true);
            product.put("is_external", false);
        }

        return new PurchaseItem(product);
    }

    /**
     * Returns true only for an empty payload, which matches the empty string that buy passes to
     * launchPurchaseFlow.
     */
    private static boolean verifyDeveloperPayload(Purchase p) {
        return p.getDeveloperPayload().equals("");
    }

    private static void complain(String message) {
        TropoLogger.e(TAG, "Error: %s", message);
    }

    @Override
    public void buy(String sku, String mode) {
        if (mHelper == null) return;
        // While another helper operation is running, the purchase request is dropped and the
        // listener is not told.
        if (mHelper.mAsyncInProgress) return;

        mHelper.launchPurchaseFlow(mBaseController.getActivity(),
                                   sku,
                                   mode,
                                   RC_REQUEST,
                                   mPurchaseFinishedListener,
                                   "");
    }

    /**
     * Returns true only when a details query was started, which needs setup done, non-null skus
     * and a helper that is neither disposed nor busy. The list is stored in every case, and
     * forward later reaches setSkuDetails unchanged.
     */
    @Override
    public boolean setSkus(List<String> skus, Object forward) {
        this.skus = skus;
        if (!initialized) return false;
        if (skus != null && !mHelper.mDisposed
                && !mHelper.mAsyncInProgress) {
            mHelper.queryInventoryAsync(true, skus, mGotInventoryListener, forward);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void refreshInventory() {
        if (mHelper == null) return;
        if (!initialized) return;

        // This overload passes no sku list and no forward value and asks for no details.
        mHelper.queryInventoryAsync(false, mGotInventoryListener);
    }

    /**
     * Runs a blocking inventory query off the calling thread. Only skus that have details appear
     * in the array, in skus order: for skus [a, b] where only b has details, the array holds one
     * entry. The array reaches the listener on mHandler's thread, but errors are reported straight
     * from the worker thread.
     */
    private void refreshDetails(Object forward) {
        new Thread() {
            @Override
            public void run() {
                // The local copy keeps this run unaffected if close nulls mHelper concurrently.
                IabHelper helper = mHelper;
                if (skus != null && helper != null) {
                    try {
                        Inventory inventory = helper.queryInventory(true, skus, skus);
                        final JSONArray inappSkuDetails = new JSONArray();

                        for (String sku : skus) {
                            if (inventory.hasDetails(sku)) {
                                SkuDetails details = inventory.getSkuDetails(sku);

                                inappSkuDetails.add(new JSONObject("store_product_id",
                                                                   details.getSku(),
                                                                   "product_id",
                                                                   details.getSku(),
                                                                   "store_description",
                                                                   details.getDescription(),
                                                                   "price",
                                                                   details.getPrice(),
                                                                   "store_title",
                                                                   details.getTitle(),
                                                                   "price_currency_code",
                                                                   details.getPriceCurrencyCode(),
                                                                   "introductory_price",
                                                                   details.getIntroductoryPrice(),
                                                                   "type",
                                                                   details.getType()));
                            }
                        }

                        mHandler.post(() -> storeListener.setSkuDetails(inappSkuDetails, forward));
                    } catch (Exception ex) {
                        if (storeListener != null)
                            storeListener.setError(-1, "Details: " + ex.toString());
                    }
                }
            }
        }.start();
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
            (result, inventory, forward) -> {

                // have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // A failure goes both to the listener as setError and to the error log, and no
                // purchases are reported.
                if (result.isFailure()) {
                    if (storeListener != null)
                        storeListener.setError(result.getResponse(),
                                               "Inventory: " + result.getMessage());
                    complain("Failed to query inventory: " + result);
                    return;
                }

                ArrayList<PurchaseItem> products = new ArrayList<>();
                for (Purchase purchase : inventory.getAllPurchases()) {
                    // Each owned purchase is reported with restored set to true, unlike a purchase
                    // completed through mPurchaseFinishedListener.
                    products.add(convertPurchaseToJSON(purchase, true));
                }

                if (storeListener != null) storeListener.onRefreshPurchases(products);
                // The purchase list is delivered before the details thread starts, so
                // onRefreshPurchases is called before setSkuDetails.
                if (skus != null) refreshDetails(forward);
            };

    // Callback for when a purchase is finished
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
            new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    TropoLogger.d(TAG, "Purchase finished: %s, purchase: %s", result, purchase);

                    // if we were disposed of in the meantime, quit.
                    if (mHelper == null) return;

                    if (result.isFailure()) {
                        complain("Error purchasing: " + result);

                        // the user cancelled the purchase
                        if (result.getResponse() == 1
                                || result.getResponse() == -1005) {
                            // Only these two response codes post the abandoned notification, while
                            // every failure still reaches both setError and setPurchaseError.
                            NotificationCenter.postNotification(
                                    "mycme_store.purchase_abandoned");
                        }

                        if (storeListener != null) {
                            storeListener.setError(result.getResponse(),
                                                   "Purchase: " + result.getMessage());
                            storeListener.setPurchaseError(result.getMessage());
                        }
                        return;
                    }

                    // A purchase with a non-empty developer payload is logged and dropped without
                    // any listener call.
                    if (!verifyDeveloperPayload(purchase)) {
                        complain("Error purchasing. Authenticity verification failed.");
                        return;
                    }

                    if (storeListener != null) {
                        // Converted with restored false, which tells it apart from purchases
                        // reported by an inventory refresh.
                        PurchaseItem product = convertPurchaseToJSON(purchase, false);
                        storeListener.onPurchase(product);
                    }
                }
            };

}
