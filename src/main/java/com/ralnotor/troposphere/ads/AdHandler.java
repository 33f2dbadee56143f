package com.ralnotor.troposphere.ads;

import android.view.View;

import org.jsonmap.JSONObject;

/** The ad service an app hands NavigationManager: makes, loads, refreshes and destroys ad views. */
public interface AdHandler {
    /** An ad view for the ad metadata, as wide as widthPx, or null when there is none. */
    AdViewWrapper getAdView(JSONObject meta, AdLoadListener listener, int widthPx);

    /**
     * Starts loading the ad into a view that getAdView made.
     */
    void startLoad(AdViewWrapper adView);

    /**
     * Loads new ad content into a view that already exists, for the given metadata.
     */
    void refreshAd(AdViewWrapper adView, JSONObject meta, AdLoadListener listener);

    /**
     * Takes the plain View, not its wrapper.
     */
    void destroyAdView(View adView);
}
