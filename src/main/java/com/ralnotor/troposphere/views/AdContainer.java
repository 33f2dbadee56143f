/*
 * Hosts one ad view from an AdHandler inside a centered horizontal layout, requests it a short
 * time after layout or new metadata, and swaps it in when the load succeeds. The adRequested flag
 * keeps repeated layout passes from stacking requests, and allowAdRequest is switched off and on
 * by app exit and relaunch notifications. After each load, success or failure, refreshAd schedules
 * the next request once refreshInterval has passed; refreshToken cancels older schedules. clear()
 * destroys every child and resets the flags, so the next layout pass requests a fresh ad.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Color;
import android.os.PowerManager;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.ads.AdHandler;
import com.ralnotor.troposphere.ads.AdLoadListener;
import com.ralnotor.troposphere.ads.AdViewSize;
import com.ralnotor.troposphere.ads.AdViewWrapper;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.interfaces.AdStaticDelegate;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import org.jsonmap.JSONObject;

public class AdContainer extends LinearLayout implements AdLoadListener {
    private final AdHandler adHandler;
    private JSONObject metadata;
    /**
     * Set when a request is scheduled and left set while an ad is loading or shown; only clear()
     * and the early exit in requestAd reset it.
     */
    private boolean adRequested;
    private boolean allowAdRequest = true;

    private int refreshInterval;
    /**
     * Timestamp captured by each scheduled refresh; replacing it makes any earlier pending refresh
     * return without acting.
     */
    private long refreshToken;
    /**
     * Pending Refresh posted by reset(); while non-null, further position changes reuse the same
     * pending request instead of posting another.
     */
    private Refresh instance;

    private int bottomPadding, topPadding;
    /**
     * Static, so one delegate is shared by every container and told when each ad view is added or
     * removed.
     */
    private static AdStaticDelegate staticDelegate;
    /**
     * Starts true and is only recomputed in onMeasure on tablets.
     */
    private boolean smallAds = true;
    private AdViewWrapper adView;
    private AdViewSize smallAdSize;
    private AdViewSize bigAdSize;
    private AdSizeListener adSizeListener;

    public interface AdSizeListener {
        void adSizeChanged(int width, int height);
    }

    public AdContainer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The context must be a BaseController, otherwise this cast throws ClassCastException.
        adHandler = ((BaseController) context).manager.getAdHandler();
        setGravity(Gravity.CENTER);
    }

    public AdContainer(Context context, AdHandler adHandler, JSONObject data) {
        super(context);
        this.adHandler = adHandler;
        metadata = data;
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.BLACK);
        setGravity(Gravity.CENTER);
    }

    public AdContainer(Context context) {
        this(context, null, 0);
    }

    public AdContainer(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Null metadata removes the current ad; any other value schedules a request if none is
     * outstanding.
     */
    public void setMetadata(JSONObject metadata) {
        this.metadata = metadata;
        if (metadata == null)
            clear();
        else
            ensureAdRequested();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with removeObserver in onDetachedFromWindow.
        NotificationCenter.bind(this);
    }

    @NotificationMethod(messages = "app.launch_from_background")
    public void appLaunchFromBackground() {
        allowAdRequest = true;
        ensureAdRequested();
    }

    @NotificationMethod(messages = {"app.exit", "app.exit_to_background"})
    public void appExit() {
        // clear() resets adRequested, and turning requests off afterwards makes an already posted
        // requestAd return early.
        clear();
        allowAdRequest = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (smallAdSize != null)
            smallAdSize.onMeasure(width);
        if (bigAdSize != null)
            bigAdSize.onMeasure(width);
        // With both sizes set, the height is fixed by the chosen size plus the saved paddings: a
        // 50 dp ad at density 2 with 8 px top and bottom gives 116 px. Offline, the height is 0.
        if (isHardcoded()) {
            if (Environment.env.isInternetAvailable()) {
                if (Utils.isTablet()) {
                    // On tablets, small ads are used when the container is narrower than the big
                    // ad; a 728 dp big width at density 2 is 1456 px, so a 1200 px container picks
                    // the small size.
                    smallAds = getMeasuredWidth() < Utils.dp2px(bigAdSize.width);
                }
                AdViewSize adViewSize = smallAds ? smallAdSize : bigAdSize;
                this.setMeasuredDimension(getMeasuredWidth(), Utils.dp2px(adViewSize.height) +
                        topPadding + bottomPadding);
            } else
                this.setMeasuredDimension(getMeasuredWidth(), 0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        NotificationCenter.removeObserver(this);
        clear();
    }

    @NotificationMethod(messages = "app.orientation_changed")
    public void orientationChanged() {
        // The next layout pass requests a new ad, because clear() resets adRequested.
        clear();
    }

    private void clear() {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (staticDelegate != null)
                staticDelegate.adViewDeactivated(view);
            adHandler.destroyAdView(view);
        }
        // Nulling the wrapper makes a load that is still in flight be discarded in
        // onAdLoadSuccess.
        adView = null;
        removeAllViews();
        adRequested = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs on every layout pass; adRequested makes it a no-op while a request is pending or an
        // ad is shown.
        ensureAdRequested();
        if (changed && adSizeListener != null)
            adSizeListener.adSizeChanged(getMeasuredWidth(), getMeasuredHeight());
    }

    private void ensureAdRequested() {
        if (allowAdRequest && !adRequested) {
            adRequested = true;
            // The flag is set before posting, so layouts during the 500 ms delay do not post
            // again.
            postDelayed(this::requestAd, 500);
        }
    }

    private boolean isHardcoded() {
        return smallAdSize != null && bigAdSize != null;
    }

    public void requestAd() {
        TropoLogger.d("GoogleAds", "requesting ad");
        if (metadata == null || !allowAdRequest) {
            // Clearing the flag lets a later layout or metadata change retry.
            adRequested = false;
            return;
        }
        if (Environment.env.isInternetAvailable() && adHandler != null && metadata != null) {

            if (adView == null) {
                if (isHardcoded()) {
                    // Writes the chosen size into the metadata so getAdView receives it.
                    metadata.put("size", smallAds ? smallAdSize : bigAdSize);
                }
                adView = adHandler.getAdView(metadata, this, getMeasuredWidth());

                if (adView != null) {
                    adRequested = true;
                    adHandler.startLoad(adView);
                }
            } else {
                // An existing wrapper is reloaded through the handler instead of creating a new
                // view.
                adHandler.refreshAd(adView, metadata, this);
            }
        }
    }

    /**
     * Stores the new position and, only when it changed, posts one Refresh after 500 ms; setting
     * adRequested blocks layout-driven requests in the meantime.
     */
    public void reset(Object pos, boolean isXPosition) {
        if (adHandler != null && metadata != null) {
            adRequested = true;
            if (setPos(pos, isXPosition) && instance == null) {
                instance = new Refresh();
                postDelayed(instance, 500);
            }
        }
    }

    /**
     * X positions go in "xposition"; others go in the "pos" entry of "tags", which is created if
     * missing. Returns true when there was no earlier value or it differs, so "3" over "3" gives
     * false. If an earlier value exists, pos must be non-null, since pos.equals is called.
     */
    public boolean setPos(Object pos, boolean isXPosition) {
        Object oldPos;
        if (isXPosition) {
            oldPos = metadata.get("xposition");
            metadata.put("xposition", pos);
        } else {
            JSONObject tags = (JSONObject) metadata.get("tags");
            if (tags == null) {
                tags = new JSONObject();
                metadata.put("tags", tags);
            }
            oldPos = tags.get("pos");
            tags.put("pos", pos);
        }
        return oldPos == null || !pos.equals(oldPos);
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    /**
     * The top and bottom values are kept for the fixed height computed in onMeasure.
     */
    public void savePadding(int left, int top, int right, int bottom) {
        setPadding(left, top, right, bottom);
        topPadding = top;
        bottomPadding = bottom;
    }

    /**
     * Does nothing unless refreshInterval is positive. The posted task acts only if its token is
     * still current and the view is still attached. With the screen on it drops the wrapper and
     * requests a new ad; with the screen off it reschedules without loading.
     */
    private void refreshAd(final AdViewWrapper adWrapper) {
        final AdViewWrapper adView = adWrapper;
        if (refreshInterval > 0 && adHandler != null && metadata != null) {
            refreshToken = System.currentTimeMillis();
            postDelayed(new Runnable() {
                private final long token = refreshToken;

                @Override
                public void run() {
                    if (token != refreshToken)
                        return;
                    if (adView != null && adView.getAdView().getParent() != null) {
                        PowerManager pm = (PowerManager)getContext().getSystemService(Context.POWER_SERVICE);
                        if (pm.isScreenOn()) {
                            // A null wrapper sends requestAd through getAdView rather than the
                            // handler's refresh; the old child stays until onAdLoadSuccess removes
                            // it.
                            AdContainer.this.adView = null;
                            adRequested = false;
                            requestAd();
                        } else {
                            refreshAd(adView);
                        }
                    }
                }
            }, refreshInterval);
        }
    }

    public void setSmallAdSize(AdViewSize adViewSize) {
        this.smallAdSize = adViewSize;
    }

    public void setBigAdSize(AdViewSize adViewSize) {
        this.bigAdSize = adViewSize;
    }

    public void setRefreshInterval(int refreshInterval) {
        // Seconds become milliseconds: 30 gives 30000. The new token cancels refreshes scheduled
        // earlier.
        this.refreshInterval = refreshInterval * 1000;
        long token = System.currentTimeMillis();
        refreshToken = token;
    }

    public void setAdSizeListener(AdSizeListener adSizeListener) {
        this.adSizeListener = adSizeListener;
    }

    /**
     * Clears instance after running so the next position change can schedule again.
     */
    private class Refresh implements Runnable {
        @Override
        public void run() {
            requestAd();
            instance = null;
        }
    }

    @Override
    public void onAdLoadSuccess(View adView) {
        // Walks backwards so removing a child leaves the remaining lower indexes unchanged.
        for (int k = getChildCount() - 1; k >= 0; k--) {
            View view = getChildAt(k);
            adHandler.destroyAdView(view);
            removeView(view);
            if (staticDelegate != null)
                staticDelegate.adViewDeactivated(view);
        }
        // If the container was cleared while the load was in flight, the loaded view is destroyed
        // and dropped.
        if (this.adView == null) {
            adHandler.destroyAdView(adView);
            return;
        }
        // Keeps the loaded view's width and height, converted to this layout's params and
        // centered; without params it fills the width and wraps its height.
        ViewGroup.LayoutParams lp = adView.getLayoutParams();
        LayoutParams lP;
        if (lp == null) {
            lP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        } else {
            lP = new LayoutParams(lp);
        }
        lP.gravity = Gravity.CENTER;
        addView(adView, lP);
        this.adView.setAdView(adView);
        adView.setVisibility(VISIBLE);
        if (staticDelegate != null)
            staticDelegate.adViewActivated(adView);
        // Starts the timer for the next refresh.
        refreshAd(this.adView);
    }

    @Override
    public void onAdLoadFail() {
        // Copied into a final local so the posted task acts on the wrapper that failed, even if
        // the field changes first.
        final AdViewWrapper adView = this.adView;
        if (adView != null && adView.getAdView().getParent() != null) {
            TroposphereActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Hides the failed view, keeping the slot, and retries after the refresh
                    // interval.
                    adView.setVisibility(GONE);
                    refreshAd(adView);
                }
            });
        }
    }

    public static void setStaticDelegate(AdStaticDelegate staticDelegate) {
        AdContainer.staticDelegate = staticDelegate;
    }
}
