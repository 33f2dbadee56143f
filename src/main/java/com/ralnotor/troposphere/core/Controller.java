package com.ralnotor.troposphere.core;

import android.annotation.SuppressLint;
import android.content.ContextWrapper;
import android.view.View;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.interfaces.CancellableAsyncRequester;
import com.ralnotor.troposphere.interfaces.ErrorHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.ConfigUtils;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.logging.TropoLogger;
import com.ralnotor.troposphere.views.HtmlView;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.jsonmap.JSONObject;

/**
 * Base controller handling jumps, template rendering and asynchronous subrequests.
 */
@SuppressWarnings("unused")
public abstract class Controller<T extends View> extends ContextWrapper
        implements CancellableAsyncRequester, ActionHandler, WebCache.AsyncRequestListener {
    protected static String errorTemplate;
    protected final String TAG;

    protected HashMap<String, ArrayList<String>> urlToFriendlyNames;
    protected HashMap<String, AsyncState> asyncStates;
    public NavigationManager manager;
    protected T cachedView;
    protected T view;
    protected String basePath;

    protected JSONObject mResources;

    protected String baseUrl;
    protected String baseLocation;

    protected int finishedTasksCount;
    protected int totalTasksCount;

    protected boolean mIsModal;

    protected long cacheExpires;
    protected String lastUrl;

    protected final String errorTemplateURL;

    protected ArrayList<CacheRequest> resourcesQueue;

    /**
     * TAG is the runtime subclass name; it also tags subrequests so cancelAll(TAG) cancels only
     * this controller's downloads.
     */
    public Controller(NavigationManager manager) {
        super(manager.getContext());

        this.manager = manager;
        errorTemplateURL = Config.getURL("error_template");

        TAG = getClass().getSimpleName();
    }

    public void init(int i) throws Exception {
        // The index selects this controller's config section, e.g. 3 gives "controllers[3]." so
        // that getAddress("title") yields "controllers[3].title".
        basePath = "controllers[" + i + "].";
        // Config values are injected into declared fields before the subclass init runs, so init
        // can read them.
        ConfigUtils.initConfigValues(this, this, getConfigFields());
        init();
    }

    protected Field[] getConfigFields() {
        return getClass().getDeclaredFields();
    }

    /**
     * Custom initialization code should be performed here.
     **/
    protected void init() throws Exception {

    }

    /**
     * @param response CacheResponse object deliverd in handleJump method of controllers
     * @return whether response was completely processed.
     **/
    public boolean handleJump(CacheResponse response) {
        handleMetadata(response.getMetadata(), response.getURL());
        return false;
    }

    /**
     * Method intended to handle controller-specific metadata.
     **/
    public void handleMetadata(JSONObject metadata, String url) {
    }

    /**
     * Will return address to key inside basePath.
     *
     * @param configUrl key relative to basePath.
     * @see #basePath
     */
    public String getAddress(String configUrl) {
        return basePath + configUrl;
    }

    public String getBasePath() {
        return basePath;
    }

    public void processUrl(String url){
        manager.handleUrl(url);
    }

    /**
     * This method detects if our cached response is actually error response.
     **/
    public static boolean isErrorResponse(CacheResponse response) {
        HashMap<String, Object> metadata = response.optMetadata();
        if (metadata != null && metadata.containsKey("error")) {
            return true;
        }
        int statusCode = response.getStatusCode();
        // Any 4xx or 5xx status, or an "error" key in the metadata, counts as an error.
        return statusCode >= 400 && statusCode <= 599;
    }


    private void mergeTemplateContext(JSONObject context) {
        context.put("mod", Config.getJSONObject(basePath));
        context.put("tropo", Config.getAsMap());
        context.put("env", Environment.env);

        // The identity check keeps the resources from being fed into themselves when they are
        // passed as the context.
        if (mResources != null && mResources != context) {
            context.put("meta", mResources.get("meta"));
        }

        // These lambdas are shared per controller; formatDate's SimpleDateFormat is not
        // thread-safe, and rendering may run on a worker thread.
        context.put("roundf", roundf);
        context.put("url_encode", urlEncode);
        context.put("format_date", formatDate);
    }

    /**
     * @see #renderTemplate(String, HashMap)
     **/
    public String renderTemplate(String template) {
        return renderTemplate(template, null);
    }


    /**
     * Renders incoming template with a context made of the given values, the module config,
     * the global config, the environment, the jump metadata and helper lambdas.
     *
     * @param template template to render
     * @param context  custom values used at first levels of keys
     * @return rendered template
     */
    @SuppressWarnings({"unchecked"})
    public String renderTemplate(String template, HashMap<String, Object> context) {
        long start = System.currentTimeMillis();
        JSONObject ctx;
        if (context == null) {
            ctx = new JSONObject();
        } else {
            ctx = new JSONObject(context);
        }
        mergeTemplateContext(ctx);
        try {
            // Empty strings and zeros count as false in sections, and missing keys render as empty
            // text instead of throwing.
            Template compiler = Mustache.compiler()
                    .emptyStringIsFalse(true)
                    .zeroIsFalse(true)
                    .defaultValue("")
                    .compile(template);
            String result = compiler.execute(ctx);
            if (Utils.isLoggingEnabled()) {
                TropoLogger.v(TAG, "render took %d in %s thread", System.currentTimeMillis() - start, Utils.isUiThread() ? "main" : "worker");
            }
            return result;
        } catch (Exception ex) {
            TropoLogger.e(TAG, ex, "Unable to render template");
            // A render failure is reported as status 599 with no URL; the caller gets an empty
            // string.
            showInErrorHandler(new CacheResponse(null, null, WebCache.DEFAULT_RESPONSE_ERROR));
            return "";
        } finally {
            // The context is cleared after rendering, so a caller's map passed in is not kept,
            // though its values were copied in.
            ctx.clear();
        }
    }

    protected void showInErrorHandler(CacheResponse cacheResponse) {
        ErrorHandler errorHandler = manager.getErrorHandler();
        if (errorHandler != null) {
            errorHandler.showError(cacheResponse, mIsModal);
        }
    }

    /**
     * @see #getErrorString(com.ralnotor.troposphere.cache.CacheResponse, boolean)
     **/
    public String getErrorString(CacheResponse response) {
        return getErrorString(response, true);
    }

    /**
     * Method should be used to generate String representations of errors we may hit.
     * It currently generates strings that include button to go back and/or try again.
     *
     * @param response           response we want to transform.
     * @param isBackUrlNecessary whether the back url is put into the template context
     * @return generated String
     */
    public String getErrorString(CacheResponse response, boolean isBackUrlNecessary) {


        if (errorTemplate == null) {
            return "";
        }

        String title = null;
        String details = null;
        String url = response.getURL();
        String backUrl = null;
        int statusCode = response.getStatusCode();
        // A "http_status" in the metadata error overrides the response status; a null title or
        // details falls back to the defaults.
        JSONObject metadataError = response.getMetadata().optJSONObject("error");
        if (metadataError != null) {
            if (metadataError.has("title") && metadataError.get("title") != null) {
                title = metadataError.optString("title");
            }
            if (metadataError.has("http_status")) {
                statusCode = metadataError.optInt("http_status");
            }

            if (metadataError.has("details") && metadataError.get("details") != null) {
                details = metadataError.optString("details");
            }
        }
        // A response that is not an error by isErrorResponse is reported as 552, whatever status
        // it carried.
        if (!isErrorResponse(response)) {
            statusCode = 552;
        }

        if (title == null) {
            title = getErrorTitle(statusCode);
        }

        // The retry link is kept only for statuses that isTryAgain accepts; for others the
        // template gets a null try_again_url.
        if (!isTryAgain(statusCode)) {
            url = null;
        }

        // A modal takes precedence: its back action cancels the modal, even when history could go
        // back.
        if (manager.getLayoutManager().isModalMode()) {
            backUrl = Utils.createActionUrl("layoutmanager", "cancel_modal");
        } else if (manager.getHistory().isBackPossible()) {
            backUrl = "http://troposphere/history/back";
        }
        HashMap<String, Object> ctx = new HashMap<>();
        ctx.put("title", title);
        if (isBackUrlNecessary) {
            ctx.put("back_url", backUrl);
        }

        ctx.put("try_again_url", url);
        ctx.put("details", details);

        return renderTemplate(errorTemplate, ctx);
    }

    public String getErrorBaseUrl() {
        return errorTemplateURL;
    }

    public static String getErrorTitle(int statusCode) {

        switch (statusCode) {
            case 400:
            case 404:
            case 408:
            case 450:
            case 550:
            case 551:
            case 552:
                return Config.getString("lang.error.http." + statusCode);
            default:
                return Config.getString("lang.error.http.other");
        }
    }

    /**
     * Loads html data into the given view with the given base url.
     */
    protected static void loadData(final String baseUrl, final HtmlView view, final String data) {
        if (
                baseUrl == null ||
                        view == null ||
                        data == null) {
            return;
        }
        // Posting to the front of the main queue runs the load before work already queued there.
        TroposphereActivity.handler.postAtFrontOfQueue(() ->
                view.loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", null));

    }

    protected void clearData(final HtmlView view) {
        if (view == null) {
            return;
        }
        view.showIndicator();
        view.clearView();
    }

    protected boolean useCachedViewForResponse(CacheResponse response) {
        String url = response.getURL();
        if (cachedView != null && lastUrl != null && lastUrl.equals(url)) {
            if (cacheExpires > System.currentTimeMillis() || !Utils.isInternetAvailable()) {
                if (LayoutManager.isTransitionModal(response.state)) {
                    manager.getLayoutManager().setModal(cachedView, this);
                } else {
                    manager.getLayoutManager().setMainView(cachedView);
                }
                view = cachedView;
                return true;
            }
        }

        if (cachedView != null) {
            destroyCachedView(cachedView);
        }

        lastUrl = url;
        cacheExpires = response.getExpirationDate();
        return false;
    }

    protected void destroyCachedView(T view) {
    }

    public void invalidateViewCaches() {
        lastUrl = null;
    }

    public boolean isVisible() {
        return view != null && view.getParent() != null;
    }

    @Override
    public void handleAction(String action, JSONObject params, Object tag, NavigationManager.ActionRequestListener actionCompletionListener) {

    }

    @Override
    public void cancelDownloadingResources() {
        // The view cache is invalidated only when the current view is the cached one and something
        // was actually cancelled, so a half-loaded cached view is not reused.
        boolean canceled = WebCache.getInstance().cancelAll(TAG);
        if (canceled && cachedView != null && view == cachedView) {
            invalidateViewCaches();
        }
        if (canceled && resourcesQueue != null) {
            resourcesQueue.clear();
        }
        // Dropping both maps makes a late requestFinished throw IllegalStateException, and resets
        // registrations for the next batch.
        urlToFriendlyNames = null;
        asyncStates = null;
    }

    /**
     * @return tag to use for cancelling operations.
     */
    public String getTag() {
        return TAG;
    }

    @Override
    public void onCancel() {

    }

    /**
     * Starts downloading the additional resources assigned with
     * {@link #addAsynchronousRequest}, one request per url.
     */
    protected synchronized void downloadAdditionalResources() {
        finishedTasksCount = 0;
        // The count is of distinct URLs, not friendly names; several names sharing a URL produce
        // one request and one completion.
        totalTasksCount = urlToFriendlyNames.size();
        resourcesQueue = new ArrayList<>(totalTasksCount);

        WebCache webCache = WebCache.getInstance();

        for (String url : urlToFriendlyNames.keySet()) {
            // Only the first name's params are used for a URL shared by several names.
            CacheRequest request = createRequest(url, getAsyncState(urlToFriendlyNames.get(url).get(0)).params);
            resourcesQueue.add(webCache.get(request));
        }
    }

    /**
     * Override this method to customize the request created for an additional resource.
     * <p/>
     * Default implementation returns new CacheRequest tagged with {@link #TAG}.
     *
     * @param url    url of the request
     * @param params params of the first friendly name registered for the url
     * @return request to pass to the cache
     */
    protected CacheRequest createRequest(String url, HashMap<String, Object> params) {
        CacheRequest cacheRequest = new CacheRequest(url, this, params);
        cacheRequest.setTag(TAG);
        return cacheRequest;
    }

    /**
     * Assigns a resource to download, finished with {@link #resourcesDownloaded} method.
     *
     * @param url          - Resource description we want to download
     * @param friendlyName - Name of resource description
     * @throws IllegalArgumentException - IllegalArgumentException
     * @see #resourcesDownloaded
     */
    public void addAsynchronousRequest(String url, String friendlyName) throws IllegalArgumentException {
        addAsynchronousRequest(url, friendlyName, null);
    }

    /**
     * Shorthand method that resolves a relative url against {@link #baseUrl}.
     */
    public void addRelativeAsynchronousRequest(String url, String friendlyName) throws IllegalArgumentException {
        addAsynchronousRequest(Utils.realUrl(url, baseUrl), friendlyName, null);
    }

    /**
     * Assigns a resource to download with additional request params.
     *
     * @param url          - Resource description we want to download
     * @param friendlyName - Name of resource description
     * @param params       - params stored in the resource state and passed to the request
     * @throws IllegalArgumentException - IllegalArgumentException
     * @see #resourcesDownloaded()
     */
    public void addAsynchronousRequest(String url, String friendlyName, HashMap<String, Object> params) throws IllegalArgumentException {
        if (url == null) {
            return;
        }
        if (friendlyName == null) {
            throw new IllegalArgumentException("FriendlyName cannot be null");
        }
        // Both maps are recreated together so they always exist as a pair.
        if (urlToFriendlyNames == null || asyncStates == null) {
            urlToFriendlyNames = new LinkedHashMap<>();
            asyncStates = new HashMap<>();
        }

        AsyncState state = new AsyncState();
        state.params = params;

        // Re-registering a friendly name replaces its state; if it used another URL before, it
        // stays listed there too.
        asyncStates.put(friendlyName, state);

        ArrayList<String> additionalResources = urlToFriendlyNames.get(url);
        if (additionalResources == null) {
            additionalResources = new ArrayList<>();
            urlToFriendlyNames.put(url, additionalResources);
        }

        additionalResources.add(friendlyName);
    }

    /**
     * Called when all additional resources has proceed
     * (use {@link Controller#addAsynchronousRequest(String, String)} to add them.)
     * <p>
     * Default implementation clears {@link #resourcesQueue}.
     * </p>
     */
    protected void resourcesDownloaded() {
        resourcesQueue = null;
    }

    /**
     * Default implementation is empty.
     *
     * @param response - response to process
     */
    @Override
    public void processResponse(CacheResponse response) {

    }

    @Override
    public synchronized void requestFinished(CacheResponse response) {
        // Completion is counted before the cancelled check, so the count moves even when this call
        // then throws.
        finishedTasksCount++;
        if (urlToFriendlyNames == null) {
            throw new IllegalStateException(Utils.format("[%s]Request from %s finished when the queue was already cancelled", TAG, response.getURL()));
        }
        ArrayList<String> friendlyNames = urlToFriendlyNames.get(response.getURL());

        if (friendlyNames != null) {
            for (String friendlyName : friendlyNames) {
                // Exceptions are swallowed so that a name missing from asyncStates does not stop
                // delivery to the others.
                try {
                    AsyncState state = getAsyncState(friendlyName);
                    state.response = response;
                    state.value = response.value;
                } catch (Exception ex) {
                }
            }
        }

        resourceDownloaded(response);

        // resourcesDownloaded fires once, when every distinct URL has finished; failures do not
        // count toward it.
        if (finishedTasksCount == totalTasksCount) {
            resourcesDownloaded();
        }
    }


    protected synchronized void resourceDownloaded(CacheResponse response) {

    }

    @Override
    public void requestFailed(CacheResponse response) {
        if (Utils.isLoggingEnabled()) {
            String url = response.getURL();
            int code = response.getStatusCode();
            String friendlyName = String.format("%s", urlToFriendlyNames == null ? null :
                    urlToFriendlyNames.get(url));

            TropoLogger.e(TAG, "Subrequest Failed ["
                            + "statusCode: %d, friendlyName(s): %s, url: %s]",
                    code,
                    friendlyName,
                    url);
        }
        // One failed subrequest cancels the whole batch, so resourcesDownloaded is never called
        // for it.
        cancelDownloadingResources();
        // This is here to make try again link get the url the original controller initiated a request
        // from.
        response.setUrl(baseUrl);
        showInErrorHandler(response);
    }

    /**
     * Get back resource state based on friendlyName name you specified in
     * addAsynchronousRequest method.
     *
     * @param friendlyName - Name of additional resource when they were assigned
     * @return state holding the response, the downloaded value and the request params
     * @see #resourcesDownloaded
     * @see #addAsynchronousRequest
     */
    public AsyncState getAsyncState(String friendlyName) {
        // Null when nothing has been registered yet or after a cancel.
        return asyncStates == null ? null : asyncStates.get(friendlyName);
    }

    public HashMap<String, AsyncState> getAsyncStates() {
        return asyncStates;
    }

    /**
     * Does leave the url in try again url if it is one of these errors.
     **/
    protected static boolean isTryAgain(int statusCode) {
        return statusCode == 404 ||
                statusCode == 408 ||
                statusCode == 450 ||
                statusCode == 550 ||
                statusCode == 551;
    }

    private Mustache.Lambda roundf = new Mustache.Lambda() {
        private NumberFormat format = NumberFormat.getInstance(Locale.US);

        @Override
        public void execute(Template.Fragment fragment, Writer out) throws IOException {
            String text = fragment.execute();
            try {
                float value = Float.parseFloat(text);
                // Up to six decimals, US grouping: "1234.5" renders as "1,234.5". Non-numeric text
                // is written unchanged.
                format.setMaximumFractionDigits(6);
                out.write(format.format(value));
            } catch (NumberFormatException e) {
                out.write(text);
            }
        }
    };

    private Mustache.Lambda urlEncode = (fragment, out) -> out.write(Utils.encode(fragment.execute()));

    private Mustache.Lambda formatDate = new Mustache.Lambda() {
        @SuppressLint("SimpleDateFormat")
        private SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");

        @Override
        public void execute(Template.Fragment fragment, Writer out) throws IOException {
            String text = fragment.execute();
            try {
                // Input is epoch seconds as an int: "86400" gives 86400000 ms, i.e. 01/02/1970 in
                // UTC. Values beyond the int range are written back unchanged.
                long value = Integer.parseInt(text) * 1000L;
                out.write(format.format(value));
            } catch (NumberFormatException e) {
                out.write(text);
            }
        }
    };

    public static final class AsyncState {
        public CacheResponse response;
        public Object value;
        public HashMap<String, Object> params;

        @Override
        public String toString() {
            return new StringBuilder()
                    .append("{ \n")
                    .append("   value:")
                    .append(value == null ? "null" : value.getClass().getSimpleName())
                    .append("\n")
                    .append("   params:")
                    .append(params)
                    .append("\n")
                    .append("   contentType:")
                    .append(response == null ? "null" : response.getContentType())
                    .append("}\n").toString();
        }

        public <T> T value() {
            // The cast is unchecked; a wrong type fails at the caller's assignment.
            return (T) value;
        }
    }
}
