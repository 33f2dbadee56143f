package com.ralnotor.troposphere.interfaces;

import android.view.View;

/** Told when an ad view comes on screen and when it leaves. */
public interface AdStaticDelegate {
    /**
     * Both calls get the ad's plain View, not its wrapper.
     */
    void adViewActivated(View adView);

    void adViewDeactivated(View adView);
}
