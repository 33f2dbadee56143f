/*
 * Holds one ad view with a layout width in pixels and a caller-supplied parameter array, both set
 * and read back unchanged. setVisibility goes straight to the wrapped view, so a view must be set
 * before calling it.
 */
package com.ralnotor.troposphere.ads;

import android.view.View;

public class AdViewWrapper<T extends View> {

    private T adView;
    private Object[] params;
    private int layoutWidthPx;

    public AdViewWrapper(T adView) {
        this.adView = adView;
    }

    public void setLayoutWidthPx(int layoutWidthPx) {
        this.layoutWidthPx = layoutWidthPx;
    }

    public int getLayoutWidthPx() {
        return layoutWidthPx;
    }

    public T getAdView() {
        return adView;
    }

    public void setAdView(T adView) {
        this.adView = adView;
    }

    public void setVisibility(int visibility) {
        adView.setVisibility(visibility);
    }

    public void setParams(Object... params) {
        this.params = params;
    }

    public Object[] getParams() {
        return params;
    }
}
