/*
 * Decides, on each page's metadata, whether the app's gating criteria hold, and redirects to a
 * gater's fail URL when one does not. Gater definitions are downloaded from mGatersUrl in init,
 * which fails without them, and are refreshed on app launch from background or after a successful
 * background update. getFailUrl checks the page's own gating list, or the configured default list,
 * against those definitions, and checkGater navigates to the first failing gater's fail_url. When
 * this controller's own resources load, it registers itself as the modal back handler and renders
 * a downloaded HTML template into its view.
 */
package com.ralnotor.troposphere.gating;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.interfaces.ConfigArray;
import com.ralnotor.troposphere.interfaces.ConfigString;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.logging.TropoLogger;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.ModalLayout;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

@TroposphereController(mimeType = "application/x-gating-modal+json")
public class GatingController extends BaseController<ModalLayout> implements BackHandler {
    @ConfigArray(isOptional = true, path = "gating")
    private JSONArray mGating;
    @ConfigString(path = "gaters_url")
    private String mGatersUrl;

    /**
     * Gater definitions looked up by name in getFailUrl.
     */
    private JSONObject mGaters;
    /**
     * Last page metadata seen outside modal mode; gater.check notifications and gater_check
     * actions reuse it.
     */
    protected JSONObject metadata;
    
    private HtmlView htmlView;
    
    public GatingController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void init() {
        mGaters = getGaters();
        if (mGaters == null) {
            throw new IllegalStateException("Unable to download gaters configuration");
        }
    }
    
    protected JSONObject getGaters() {
        return WebCache.getInstance().get(mGatersUrl, true).getJSONResources();
    }
    
    @Override
    protected void createView() {
        view = inflate(R.layout.gating);
        htmlView = (HtmlView)view.findViewById(R.id.html);
    }
    
    @Override
    public void handleMetadata(JSONObject metadata, String url) {
        // Pages arriving while a modal is shown leave metadata unchanged and are not gated.
        if (manager.getLayoutManager().isModalMode()) {
            return; // modal mode is already active
        }
        // save metadata, it will be needed to calculate failed gaters
        this.metadata = metadata;
        checkGater();
    }

    private String getFailUrl() {
        // A page's own "gating" list replaces the default list entirely rather than adding to it.
        // Before any page's metadata, the default list applies. If neither list exists, nothing
        // is gated.
        JSONArray gaters = metadata == null ? null : metadata.optJSONArray("gating");
        if (gaters == null) {
            // use default gaters if there are none for the current page
            if (mGating == null) {
                return null;
            }
            gaters = mGating;
        }

        // Criteria see the page metadata under the key "meta". Example: with gating ["age",
        // "region"], where age's criteria hold and region's fail, region's fail_url is returned;
        // names absent from the definitions are skipped.
        final JSONObject meta = Utils.json("meta", metadata);
        for (int i = 0; i < gaters.size(); i++) {
            final String gaterName = gaters.getString(i);
            final JSONObject gater = mGaters.searchJSONObject(gaterName);
            if (gater != null) {
                final JSONObject criteria = gater.getJSONObject("criteria");
                if (!Environment.env.criteriaMet(criteria, meta)) {
                    TropoLogger.e(TAG, "gating failed: %s", criteria);
                    return gater.getUrl("fail_url", mGatersUrl);
                }
            }
        }
        return null; // no gates failed
    }

    @Override
    protected void handleResources() {
        // go modal mode
        getActivity().setModalBackHandler(this);
        final String templateUrl = mResources.optString("template_url");
        if (templateUrl != null) {
            // The parent's cancel is called directly, bypassing this class's override, so the view
            // teardown there does not run.
            super.cancelDownloadingResources();
            // download the template
            addAsynchronousRequest(Utils.realUrl(templateUrl, baseUrl), "main", null);
            // download other resources
            downloadAdditionalResources();
        }
    }
    
    @Override
    public void resourcesDownloaded() {
        // The "main" state holds the template requested in handleResources; it is rendered with a
        // null context before loading.
        final String html = (String)getAsyncState("main").value;
        htmlView.loadDataWithBaseUrl(baseLocation, renderTemplate(html, null));
    }
    
    @NotificationMethod(messages = "gater.check")
    public void onGaterCheck() {
        checkGater();
    }
    
    private int checkGater() {
        final String fail_url = getFailUrl();
        if (fail_url != null) {
            // Navigation is posted rather than run inline.
            post(() -> manager.handleUrl(fail_url, true));
            return 403;
        }
        return 200;
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        if (view == null) {
            return;
        }
        destroyView(view);
        view = null;
        htmlView = null;
    }
    
    @Override
    public void backPressed() {
        manager.handleUrl("http://troposphere/history/back", true); // go back
    }
    
    @NotificationMethod(messages = {"app.launch_from_background", "background_update.success"})
    public void refreshGaters() {
        // The request is asynchronous; mGaters changes only when the response carries JSON, so a
        // failed refresh keeps the previous definitions.
        new CacheRequest(mGatersUrl, new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                final JSONObject gaters = response.getJSONResources();
                if (gaters == null) {
                    return;
                }
                mGaters = gaters;
            }
        }).execute();
    }
    
    @Override
    public void handleAction(String action, JSONObject parameters, Object tag, NavigationManager.ActionRequestListener listener) {
        CacheResponse response;
        switch (action) {
        case "gater_check":
            // The status from checkGater becomes the response code: 403 when a gater failed and
            // navigation was posted, 200 otherwise.
            response = new CacheResponse(checkGater());
            break;
        default:
            response = CacheResponse.NOT_FOUND;
            break;
        }
        response.notifyListener(listener);
    }
}
