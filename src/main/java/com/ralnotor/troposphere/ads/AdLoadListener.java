package com.ralnotor.troposphere.ads;

import android.view.View;

/** Told whether an ad came. */
public interface AdLoadListener {
    /**
     * Gets the loaded view; onAdLoadFail carries no cause.
     */
    void onAdLoadSuccess(View adView);

    void onAdLoadFail();
}
