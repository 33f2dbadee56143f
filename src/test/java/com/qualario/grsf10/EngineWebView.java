package com.qualario.grsf10;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The web engine's load progress, which Robolectric's WebView lacks: 100 once a page is reported rendered. */
@Implements(WebView.class)
public class EngineWebView extends ShadowWebView {
    /**
     * Stays 0 until something stores a value; getProgress reports whatever is stored here.
     */
    int progress;

    @Implementation
    protected int getProgress() {
        return progress;
    }
}
