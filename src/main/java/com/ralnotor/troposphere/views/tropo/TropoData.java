/*
 * Loads and renders the content of one TropoCol from its column JSON: literal or fetched HTML, or
 * a template filled from inline or fetched data. The first load goes through the controller's
 * asynchronous requests under per-instance names, and the results are read from the controller's
 * async state. A refresh instead issues CacheRequests itself, collects every answer, and then
 * calls back into the column to render or show an error. Between those calls, mRequests and
 * mResponses hold the refresh in flight; they are null when none is running.
 */
package com.ralnotor.troposphere.views.tropo;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.controllers.TropoController;
import com.ralnotor.troposphere.utils.Utils;

import java.util.ArrayList;

import org.jsonmap.JSONObject;

class TropoData extends WebCache.AsyncRequestAdapter {
    /**
     * Every instance takes the next number from the shared counter, so friendly names from two
     * columns that ask for the same resource type stay distinct.
     */
    private static       int      class_id        = 0;
    private final        int      id              = class_id++;
    private static final String   TEMPLATE        = "template";
    private static final String   TEMPLATE_URL    = "template_url";
    private static final String   HTML            = "html";
    private static final String   HTML_URL        = "html_url";
    private static final String   DATA            = "data";
    private static final String   DATA_URL        = "data_url";
    private static final String   REF_PREFIX      = "ref:";
    private static final String[] RESOURCE_TYPES  = { TEMPLATE_URL, HTML_URL, DATA_URL };
    private              TropoCol mCol;
    private              TropoController mController;
    private              JSONObject      mColumnData;
    private              JSONObject      mContext;
    private              String          mHtml;
    private              String          mTemplate;
    private ArrayList<CacheRequest>  mRequests;
    private ArrayList<CacheResponse> mResponses;

    TropoData(TropoCol col, JSONObject columnData) {
        mCol        = col;
        mColumnData = columnData;
        mController = col.getController();
    }

    /** Queues the column's resources with the controller; the column calls it once its last URL is restored. */
    void getAdditionalResources() {
        for (String resourceType : RESOURCE_TYPES) {
            getResource(resourceType);
        }
        JSONObject data = mColumnData.optJSONObject(DATA);
        if (data == null) {
            return;
        }
        // Only keys under "data" that start with "ref:" name resources to fetch. For example,
        // "ref:items" gives the resource type "data.ref:items".
        for (String key : data.keySet()) {
            if (!key.startsWith(REF_PREFIX)) {
                continue;
            }
            String resourceType = DATA + "." + key;
            getResource(resourceType);
        }
    }

    /**
     * A resource whose URL cannot be resolved against the controller's base URL is skipped. The
     * friendly name is mapped to this column before the request is queued, so the parent view can
     * route the result here.
     */
    private void getResource(String resourceType) {
        String url = mColumnData.getUrl(resourceType, mController.getBaseUrl());
        if (url == null) {
            return;
        }
        String name = friendlyName(resourceType);
        mCol.getTropoView().mapFriendlyNameToColumn(name, mCol);
        mController.addAsynchronousRequest(url, name);
    }

    /**
     * Applies the same tests as getAdditionalResources and returns true as soon as one resource
     * would be fetched.
     */
    boolean hasAdditionalResources() {
        for (String resourceType : RESOURCE_TYPES) {
            if (hasUrl(resourceType)) {
                return true;
            }
        }
        JSONObject data = mColumnData.optJSONObject(DATA);
        if (data == null) {
            return false;
        }
        for (String key : data.keySet()) {
            if (!key.startsWith(REF_PREFIX)) {
                continue;
            }
            return true;
        }
        return false;
    }

    private boolean hasUrl(String key) {
        return mColumnData.getUrl(key, mController.getBaseUrl()) != null;
    }

    /**
     * For example, instance 3 with "data_url" gives "3_data_url".
     */
    private String friendlyName(String resourceType) { return Utils.format("%d_%s", id, resourceType); }

    /**
     * The URL variants are checked after the inline ones, so a fetched html_url or template_url
     * value replaces the literal "html" or "template".
     */
    void onDataDownloaded() {
        if (mColumnData.has(HTML)) {
            mHtml = mColumnData.getString(HTML);
        }
        if (mColumnData.has(HTML_URL)) {
            mHtml = (String)value(HTML_URL);
        }
        if (mColumnData.has(TEMPLATE)) {
            mTemplate = mColumnData.getString(TEMPLATE);
        }
        if (mColumnData.has(TEMPLATE_URL)) {
            mTemplate = (String)value(TEMPLATE_URL);
        }

        if (mColumnData.has(DATA_URL)) {
            mContext = (JSONObject)value(DATA_URL);
        }
        JSONObject data = mColumnData.optJSONObject(DATA);
        if (data == null) {
            return;
        }
        // The context becomes a copy of "data", which replaces any context taken from data_url.
        // Each "ref:x" entry then adds its fetched value under "x", and the original "ref:x" key
        // stays in the copy.
        mContext = new JSONObject(data);
        for (String key : data.keySet()) {
            if (!key.startsWith(REF_PREFIX)) {
                continue;
            }
            String resourceType = DATA + "." + key;
            Object value = value(resourceType);
            String  refKey = key.substring(REF_PREFIX.length());
            mContext.put(refKey, value);
        }
    }

    /**
     * Outside a refresh, values come from the controller's async state by friendly name. During a
     * refresh they come from the response whose URL matches the resolved URL, or null when none
     * matches.
     */
    private Object value(String resourceType) {
        if (mResponses == null) {
            Controller.AsyncState state = mController.getAsyncState(friendlyName(resourceType));
            return state != null ? state.value : null;
        }
        String url = mColumnData.getUrl(resourceType, mController.getBaseUrl());
        for (CacheResponse response : mResponses) {
            if (response.getURL().equals(url)) {
                return response.value;
            }
        }
        return null;
    }

    /**
     * Literal HTML wins over a template. With neither set, the result is null.
     */
    String renderHtml() {
        if (mHtml != null) {
            return mHtml;
        }
        if (mTemplate == null) {
            return null;
        }
        return mController.renderTemplate(mTemplate, mContext);
    }

    /**
     * Only the first key present, in the order data_url, html_url, template_url, is rewritten, so
     * the URL replaces the column's main source.
     */
    void setHistoryUrl(String url) {
        if (mColumnData.has(DATA_URL)) {
            mColumnData.put(DATA_URL, url);
        } else if (mColumnData.has(HTML_URL)) {
            mColumnData.put(HTML_URL, url);
        } else if (mColumnData.has(TEMPLATE_URL)) {
            mColumnData.put(TEMPLATE_URL, url);
        }
    }

    /**
     * Outstanding requests are cancelled first. All requests are built before any is executed, so
     * mRequests has its final size before the first answer can be counted against it.
     */
    void refresh(boolean allowCachedData) {
        clearRequests();

        mResponses = new ArrayList<>();
        mRequests  = new ArrayList<>();

        for (String resourceType : RESOURCE_TYPES) {
            refreshResource(resourceType, allowCachedData);
        }
        JSONObject data = mColumnData.optJSONObject(DATA);
        if (data != null) {
            for (String key : data.keySet()) {
                if (!key.startsWith(REF_PREFIX)) {
                    continue;
                }
                String resourceType = DATA + "." + key;
                refreshResource(resourceType, allowCachedData);
            }
        }
        for (CacheRequest request : mRequests) {
            request.execute();
        }
    }

    private void refreshResource(String resourceType, boolean allowCachedData) {
        String url = mColumnData.getUrl(resourceType, mController.getBaseUrl());
        if (url == null) {
            return;
        }
        CacheRequest request = new CacheRequest(url, this);
        // When cached data is allowed, a copy up to 30 seconds old is accepted and a 304 answer is
        // permitted.
        if (allowCachedData) {
            request.addRequestHeader("Cache-Control", "max-age=30");
            request.setAllow304(true);
        }
        mRequests.add(request);

    }

    /**
     * Nothing happens until the number of answers equals the number of requests. The data is
     * reparsed if at least one answer has status 200; otherwise the previous content is rendered
     * again.
     */
    @Override
    public void requestFinished(CacheResponse response) {
        mResponses.add(response);
        if (mResponses.size() != mRequests.size()) {
            return;
        }
        boolean valid = false;
        for (CacheResponse someResponse : mResponses) {
            valid |= someResponse.getStatusCode() == 200;
        }
        if (valid) {
            onDataDownloaded();
            renderHtml();
        }
        if (mCol.getView() instanceof SwipeRefreshLayout) {
            SwipeRefreshLayout col = (SwipeRefreshLayout)mCol.getView();
            col.setRefreshing(false);
        }
        mCol.render();
        clearRequests();
    }

    @Override
    public void requestFailed(CacheResponse response) {
        // Any single failure shows the error page. The remaining requests are not cancelled, and
        // the failure counts as an answer, so the spinner stops once all are in.
        mCol.renderError(response);
        mResponses.add(response);
        if (mResponses.size() == mRequests.size()) {
            if (mCol.getView() instanceof SwipeRefreshLayout) {
                ((SwipeRefreshLayout) mCol.getView()).setRefreshing(false);
            }
            clearRequests();
        }
    }

    /**
     * Besides cancelling, this resets both lists to null, which sends value() back to the
     * controller's async state.
     */
    private void clearRequests() {
        if (mRequests == null) {
            return;
        }
        for (CacheRequest request : mRequests) {
            request.cancel();
        }
        mRequests  = null;
        mResponses = null;
    }

    /**
     * A column with html_url uses that URL, resolved against the controller's base location, as
     * the base for relative links in the rendered page.
     */
    String getBaseUrl() {
        String baseUrl = mCol.getController().getBaseLocation();
        if (mColumnData.has(HTML_URL)) {
            baseUrl = mColumnData.getUrl(HTML_URL, baseUrl);
        }
        return baseUrl;
    }
}
