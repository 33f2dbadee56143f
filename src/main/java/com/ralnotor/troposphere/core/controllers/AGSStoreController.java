/*
 * Registers one configured product as a store with `ProductManager` and keeps its subscription
 * state in sync with a subscriptions web service. `checkSubs` runs at `init` and again on
 * `app.launch_from_background`, `ags.login` and `ags.logout`. When the reply has an entry for the
 * configured product id, the product is marked active, with its start and end times, and
 * `subscription.had_active` is posted. No entry, one of three listed error codes, or an exception
 * marks the product inactive; both outcomes then post `gater.check`. A status other than 200, or
 * any other error code, leaves the stored state unchanged.
 */
package com.ralnotor.troposphere.core.controllers;

import android.text.TextUtils;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.ProductManager;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.jsonmap.JSONObject;

@TroposphereController
public class AGSStoreController extends BaseController {

    /**
     * The product name from config; it is the key used for `updateSubscription` and in the
     * notification.
     */
    private String product;

    public AGSStoreController(NavigationManager mngr) {
        super(mngr);
    }

    @Override
    protected void init() {
        product = Config.getString(getAddress("product_name"));
        ArrayList<String> products = new ArrayList<String>();
        products.add(product);
        // The store is registered before the first `checkSubs` call updates it.
        ProductManager.getInstance(getActivity()).addStore(this, products);
        checkSubs();
    }

    @NotificationMethod(messages = {"app.launch_from_background", "ags.login", "ags.logout"})
    public void checkSubs() {
        // The template is rendered with null parameters.
        String url = renderTemplate(Config.getURL(getAddress("subscriptions_ws")), null);
        WebCache.getInstance().get(new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse resp) {
                // Replies with a status other than 200 are ignored entirely.
                if (resp.getStatusCode() == 200) {
                    try {
                        JSONObject data = resp.getJSONResources();
                        JSONObject subs;
                        // Looks up the nested path built from the product id. For an id `abc`, it
                        // reads `response.subscriptions.abc` from the reply.
                        subs = (JSONObject) Utils.getFromMap(
                                String.format("response.subscriptions.%s", Config.getURL(getAddress("ags_product_id"))),
                                data
                        );

                        if (subs != null) {
                            // Dates are parsed as `yyyy-MM-dd`. A missing or empty value becomes
                            // -1L rather than a time.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                            String start_date = subs.optString("start_date", null);
                            long startTime = !TextUtils.isEmpty(start_date) ? sdf.parse(start_date).getTime() : -1L;

                            String end_date = subs.optString("end_date", null);
                            long endTime = !TextUtils.isEmpty(end_date) ? sdf.parse(end_date).getTime() : -1L;

                            // got active subscription
                            JSONObject params = Utils.mapFromArray(
                                    "is_active", true,
                                    "is_external", true,
                                    "start_date", startTime,
                                    "end_date", endTime
                            );

                            ProductManager.getInstance(getActivity()).updateSubscription(
                                    AGSStoreController.this, product, params
                            );
                            // The early return below skips the inactive marking.
                            NotificationCenter.postNotification("subscription.had_active", "product", product);
                            NotificationCenter.postNotification("gater.check");
                            return;
                        } else if (data.containsKey("error")) {
                            int errorCode = data.getJSONObject("error").optInt("code");
                            // Codes 40320, 40321 and 40332 fall through to mark the product
                            // inactive. Any other code returns and keeps the previous state.
                            switch (errorCode) {
                                case 40320:
                                case 40321:
                                case 40332:
                                    break;
                                default:
                                    return;
                            }
                        }
                    } catch (Exception e) {
                        // Parse failures land here too, and then the product is marked inactive.
                        TropoLogger.e(TAG, e, "Unable to get subscription");
                    }
                    // no active subscription found: mark it inactive
                    ProductManager.getInstance(getActivity()).updateSubscription(
                        AGSStoreController.this, product, new JSONObject("is_active", false)
                    );
                    NotificationCenter.postNotification("gater.check");
                }
            }
        }));
    }

}
