package com.ralnotor.troposphere.utils;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.BaseController;

import java.util.ArrayList;

import org.jsonmap.JSONObject;

/**
 * The registry of what each store says the user owns. Each product's state (is_active,
 * start_date, end_date, is_external) stands in the environment under "products.<name>", where
 * gate criteria (e.g. {"products.<name>.is_active": true}) and pages read it.
 */
public class ProductManager {
    private static ProductManager instance;

    /**
     * The activity isn't used. One instance serves the whole process.
     */
    public static synchronized ProductManager getInstance(TroposphereActivity activity) {
        if (instance == null) {
            instance = new ProductManager();
        }
        return instance;
    }

    /** Registers the products a store speaks for; each starts inactive. */
    public void addStore(BaseController store, ArrayList<String> productNames) {
        for (String name : productNames) {
            // A product that already has a state keeps it, so registering it again doesn't reset
            // it to inactive.
            if (products().optJSONObject(name) == null) {
                products().put(name, new JSONObject("is_active", false));
            }
        }
    }

    /** Merges the store's word on the product into its state. */
    public void updateSubscription(BaseController store, String productName, JSONObject params) {
        // The product must have been registered by addStore first, since a null state can't be
        // merged into.
        JSONObject state = products().optJSONObject(productName);
        // The given keys replace earlier values, and other keys stay.
        state.putAll(params);
    }

    private static JSONObject products() {
        // Created on first use, so later calls get the same object stored in the environment.
        JSONObject products = Environment.env.optJSONObject("products");
        if (products == null) {
            Environment.env.put("products", products = new JSONObject());
        }
        return products;
    }
}
