/*
 * Builds one column of a Tropo layout from its JSON description and adds it to the parent
 * TropoView. The core is an HtmlView, optionally wrapped first in a pull-to-refresh layout and
 * then in a loading indicator, with a border set on whichever view ends up outermost. Fetching and
 * rendering go through a TropoData, which calls back into render or renderError when its requests
 * finish. A column with a "target" sends the links it opens to another named column and records
 * each URL in the view's shared jump state. createHtmlView reads that state back, so a rebuilt
 * column reopens the same page and scroll position.
 */
package com.ralnotor.troposphere.views.tropo;

import android.graphics.drawable.GradientDrawable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.controllers.TropoController;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.AdContainer;
import com.ralnotor.troposphere.views.FrameLoadingIndicator;
import com.ralnotor.troposphere.views.HtmlView;

import org.jsonmap.JSONObject;

public final class TropoCol implements HtmlView.JumpTarget {
    private       TropoView       mTropoView;
    private final JSONObject      mColumnData;
    private       HtmlView        htmlView;
    private       View            mView;
    private       String          mTarget;
    private       TropoSize       mHeight;
    private       TropoSize       mWidth;
    private       TropoData       mTropoData;
    private       String          mName;

    /**
     * Width defaults to "*", which makes the column stretchable. The TropoData must exist before
     * parseData runs, because createHtmlView and the allow checks read it.
     */
    TropoCol(TropoView parent, TropoSize height, JSONObject columnData) {
        mTropoView  = parent;
        mColumnData = columnData;
        mHeight     = height;
        mWidth      = new TropoSize(columnData.optString("width", "*"));
        mTropoData  = new TropoData(this, columnData);
        parseData();
        // Requested only now, so that a last URL restored by createHtmlView is the one fetched.
        mTropoData.getAdditionalResources();
    }

    TropoView getTropoView() { return mTropoView; }


    /**
     * A missing type is accepted as a web view; any other type throws before any view is built.
     */
    private void parseData() {
        String type = (String)mColumnData.get("type");
        if (type != null && !type.equals("webview")) {
            throw new IllegalArgumentException("Unable to create Tropo subview of type: " + type);
        }

        // Each wrapper step below replaces mView. The result nests as indicator around refresh
        // layout around HtmlView, and addBorder and the final addView act on the outermost view.
        // The ad is placed inside the HtmlView itself.
        createHtmlView();
        getAdView();
        createPullToRefreshContainer();
        createActivityIndicator();

        addBorder();

        // With a target set, links opened in this column are offered to jumpToUrl. With a name
        // set, this column is registered so that other columns can target it.
        mTarget = mColumnData.optString("target", null);
        if (mTarget != null) {
            htmlView.setJumpTarget(this);
        }

        mName = mColumnData.optString("name", null);
        if (mName != null) {
            mTropoView.addTarget(mName, this);
        }

        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mTropoView.addView(mView, layoutParams);
    }

    /**
     * Runs only when "activity_indicator" is true and the column has something to fetch. The
     * indicator is shown at once and handed to the HtmlView.
     */
    private void createActivityIndicator() {
        if (!isIndicatorAllowed()) {
            return;
        }
        FrameLoadingIndicator indicator = new FrameLoadingIndicator(mTropoView.getContext());
        indicator.showIndicator();
        indicator.addView(mView, new ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        htmlView.setIndicator(indicator);
        mView = indicator;
    }

    private boolean isIndicatorAllowed() {
        boolean indicatorAllowed = mColumnData.optBoolean("activity_indicator");
        return indicatorAllowed && mTropoData.hasAdditionalResources();
    }

    /**
     * Enabled only when "pull_to_refresh" is true and there is something to fetch, since a refresh
     * with no URLs would issue no requests. The column is set as the layout's tag, and the parent
     * is given the layout.
     */
    private void createPullToRefreshContainer() {
        if (!isPullToRefreshAllowed()) {
            return;
        }
        SwipeRefreshLayout refreshLayout = new SwipeRefreshLayout(mTropoView.getContext());
        refreshLayout.setTag(this);
        mView = refreshLayout;
        refreshLayout.addView(htmlView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mTropoView.setSwipeRefreshLayout(refreshLayout);
    }

    private boolean isPullToRefreshAllowed() {
        boolean pullToRefreshEnabled = mColumnData.optBoolean("pull_to_refresh");
        return pullToRefreshEnabled && mTropoData.hasAdditionalResources();
    }

    /**
     * The controller's ad metadata is merged into the "ad" object of the column JSON itself before
     * the container is built; "position" tells the HtmlView where to place it.
     */
    private void getAdView() {
        JSONObject adMap = mColumnData.optJSONObject("ad");
        if (adMap == null) {
            return;
        }
        String position = (String)Utils.getFromMap("position", adMap);
        TropoController controller = mTropoView.getController();
        Utils.merge(adMap, controller.getAdMetadata());
        AdContainer adContainer = new AdContainer(controller, controller.manager.getAdHandler(), adMap);
        htmlView.addAd(adContainer, position);
    }

    /**
     * Both lookups are keyed by the column's name: a stored last URL becomes the column's fetch
     * URL, and a scroll position of 0 is treated as nothing to restore.
     */
    private void createHtmlView() {
        mView = htmlView = new HtmlView(mTropoView.getController());
        htmlView.addJavascriptInterface(mTropoView, "locationSaver");
        htmlView.setScrollEnabled(mColumnData.optBoolean("scrollable", true));
        String name = (String)mColumnData.get("name");

        JSONObject jumpState = mTropoView.getJumpState();
        String lastUrl = jumpState.searchString(name + ".last_url");
        if (lastUrl != null) {
            mTropoData.setHistoryUrl(lastUrl);
        }
        int scrollPosition = jumpState.searchInt(name + ".scroll_position", 0);
        if (scrollPosition > 0) {
            htmlView.setScrollToRestore(scrollPosition);
        }
    }

    private void addBorder() {
        int borderSize = mColumnData.optInt("border_width");
        if (borderSize == 0) {
            return;
        }
        int borderSizePx = Utils.dp2px(borderSize);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(android.graphics.Color.TRANSPARENT);
        drawable.setStroke(borderSizePx, android.graphics.Color.BLACK);
        Utils.setBackground(mView, drawable);
        mView.setPadding(borderSizePx, borderSizePx, borderSizePx, borderSizePx);
    }

    public View getView() { return mView; }

    public HtmlView getHtmlView() { return htmlView; }

    @Override
    public boolean jumpToUrl(String url) {
        if (url.startsWith("http://troposphere")) {
            return false;
        }
        TropoCol target = mTropoView.getJumpTarget(mTarget);
        if (target == null) {
            return false;
        }
        JSONObject jumpState = mTropoView.getJumpState();
        JSONObject colState = jumpState.optJSONObject(mTarget);
        if (colState == null) {
            colState = new JSONObject();
            jumpState.put(mTarget, colState);
        }
        colState.put("last_url", url);
        target.getHtmlView().clearView();
        target.setHistoryUrl(url);
        target.refresh(false);
        return true;
    }

    private void setHistoryUrl(String url) {
        mTropoData.setHistoryUrl(url);
    }

    /**
     * A null result means neither literal HTML nor a template is available yet, so the view is
     * left as it is.
     */
    void render() {
        String html = mTropoData.renderHtml();
        if (html == null) {
            return;
        }
        String baseUrl = mTropoData.getBaseUrl();
        htmlView.loadDataWithBaseUrl(baseUrl, html);
    }

    void onDataDownloaded() { mTropoData.onDataDownloaded(); }

    void renderError(CacheResponse response) {
        Controller controller = getController();
        String errorPage = controller.getErrorString(response, false);
        htmlView.loadDataWithBaseUrl(controller.getErrorBaseUrl(), errorPage);
    }

    public String getName() { return mName; }

    public void refresh() { refresh(true); }
    public void refresh(boolean allowCachedData) { mTropoData.refresh(allowCachedData); }

    /**
     * Both sizes must have been filled beforehand, the width by TropoRow.calculateWidth. Both
     * specs are EXACTLY. The return value is the area, for example 200 × 300 gives 60000.
     */
    int measure() {
        int widthMeasureSpec  = View.MeasureSpec.makeMeasureSpec(mWidth.getSize(), View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(mHeight.getSize(), View.MeasureSpec.EXACTLY);
        mView.measure(widthMeasureSpec, heightMeasureSpec);
        return mWidth.getSize() * mHeight.getSize();
    }

    public TropoSize getWidth() { return mWidth; }

    public TropoController getController() { return mTropoView.getController(); }
}
