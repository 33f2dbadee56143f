/*
 * Routes URLs by scheme: action URLs go to an ActionHandler chosen by the URL's host, http and
 * https URLs become page jumps, and other schemes are handed to UrlFilter as external links. Jumps
 * run one at a time. handleJumpUrl either starts a jump or stores the URL in nextUrl. startJumpTo
 * looks up the page state in History, starts the layout transition and fetches the page from
 * WebCache, and requestFinished offers the response to every controller before finishJump starts
 * any queued URL. Controllers are built by reflection from the "controllers" config.
 * initLayoutManager must be called before any http jump can start.
 */
package com.ralnotor.troposphere.core;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Request;
import com.android.volley.toolbox.ProtocolHandler;
import com.android.volley.toolbox.Volley;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.ads.AdHandler;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.controllers.ErrorController;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.interfaces.BackgroundUpdateHandler;
import com.ralnotor.troposphere.interfaces.ErrorHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.DeviceDataManager;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.UrlFilter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class NavigationManager implements ActionHandler, BackHandler, WebCache.AsyncRequestListener,
        LayoutAnimator.LayoutAnimatorListener, ProtocolHandler {

    private static final String TAG = "nav_manager";
    /**
     * Profiling timestamps: start is set on every http jump request, even one that is dropped, and
     * jumpStart is set when a jump actually begins.
     */
    public static long start, jumpStart;
    private final History history;
    /**
     * jumping stays true from startJumpTo until finishJump ends the chain; while ignoreJumps is
     * true, handleJumpUrl drops all incoming http jumps.
     */
    private boolean jumping, ignoreJumps;
    /**
     * Single-slot queue: if a jump to A is running and B then C arrive, nextUrl ends as C and B is
     * never opened.
     */
    private String nextUrl;
    private TroposphereActivity mContext;
    private UrlFilter urlFilter;
    private LayoutManager layoutManager;
    private ArrayList<Controller> controllers;
    private Controller errorController;
    /**
     * State of the jump in progress, attached to its response in requestFinished.
     */
    private JSONObject currentState;
    private ErrorHandler errorHandler;
    private AdHandler adHandler;
    /**
     * Forced to false when a jump starts and set again from the response.
     */
    private boolean modalDismissable;
    private HashMap<String, ActionHandler> actionHandlers;
    private ArrayList<BackgroundUpdateHandler> mBackgroundUpdateHandlers;

    /**
     * initHandlers must run first because each controller is put into actionHandlers. Any failure
     * empties the controllers list, so isInitialized is false and handleJumpUrl ignores every
     * jump.
     */
    public NavigationManager(TroposphereActivity context) {
        this.mContext = context;
        history = new History(this.mContext);
        urlFilter = new UrlFilter(this.mContext);

        initHandlers();

        try {
            initControllers();
            initErrorController();
        } catch (Exception e) {
            TropoLogger.e(TAG, e, "Initialization failed.");
            controllers.clear();
            Config.showConfigError(e);
        }
    }

    private void initHandlers() {
        actionHandlers = new HashMap<>();
        mBackgroundUpdateHandlers = new ArrayList<>(1);

        // should be lowercase
        actionHandlers.put("env", Environment.env);
        actionHandlers.put("navigationmanager", this);
        addActionHandler("devicedata", DeviceDataManager.getInstance());
        // Requests to action URLs that go through Volley are handed to handleProtocolUrl.
        Volley.addProtocolHandler("action", this);
    }

    public void initLayoutManager() {
        layoutManager = new LayoutManager(this);
    }

    private void initControllers() throws Exception {
        controllers = new ArrayList<>();

        final JSONArray controllerConfigurations = Config.getArray("controllers");
        // A missing "controllers" array means no controllers, which leaves the manager
        // uninitialized.
        final int controllersCount = controllerConfigurations == null ? 0 : controllerConfigurations.length();

        for (int i = 0; i < controllersCount; i++) {
            initController(i, controllerConfigurations);
        }
    }

    private void initController(int i, JSONArray controllerConfigurations) throws Exception {
        final JSONObject config = controllerConfigurations.optJSONObject(i);

        // Non-object entries are skipped but still use up their index, so the indexes passed to
        // init can have gaps.
        if (config == null) {
            return;
        }

        final String controllerName = config.getString("class_name");

        try {
            final Controller controller = getControllerForClass(controllerName);
            controller.init(i);
            controllers.add(controller);
            // Lowercased so an action URL host reaches the controller, e.g. class_name "Menu"
            // registers as "menu".
            actionHandlers.put(controllerName.toLowerCase(), controller);
        } catch (ClassNotFoundException e) {
            // A missing class is tolerated only in debug builds. Otherwise it is rethrown and
            // caught by the constructor, which drops every controller.
            handleMissingController(controllerName);
        }
    }

    /**
     * Looks up the class in the core controllers package first, then in a package named after the
     * lowercased controller name, e.g. "Foo" gives com.ralnotor.troposphere.foo.FooController. Each
     * class needs a constructor taking a NavigationManager.
     */
    private Controller getControllerForClass(String controllerName) throws Exception {
        try {
            return getController(getLegacyControllerClassPath(controllerName));
        } catch (ClassNotFoundException ignore) {
            return getController(getModuleControllerClassPath(controllerName));
        }
    }

    private String getLegacyControllerClassPath(String controllerName) {
        return Utils.format("com.ralnotor.troposphere.core.controllers.%sController", controllerName);
    }

    private String getModuleControllerClassPath(String controllerName) {
        return Utils.format("com.ralnotor.troposphere.%s.%sController", controllerName.toLowerCase(), controllerName);
    }

    private Controller getController(@NonNull String controllerPath) throws Exception {
        Constructor<?> controllerConstructor = Class.forName(controllerPath)
                .getDeclaredConstructor(NavigationManager.class);
        // A class that is not a Controller fails this cast, and the ClassCastException reaches the
        // constructor's catch instead of the ClassNotFoundException path.
        return (Controller) controllerConstructor.newInstance(this);
    }

    private void handleMissingController(String controllerName) throws ClassNotFoundException {
        if (!Utils.isDebugEnabled()) {
            throw new ClassNotFoundException(controllerName);
        }
        TropoLogger.d(TAG, "%s controller is missing", controllerName);
    }

    private void initErrorController() throws Exception {
        // Kept out of the controllers list and not registered as an action handler. It only sees
        // jumps that no controller handled or whose handling threw.
        errorController = new ErrorController(this);
        errorController.init();
    }

    public void handleUrl(String url) {
        handleUrl(url, false);
    }

    public void handleUrl(String url, boolean ignoreFurtherJumps) {
        if (Utils.isLoggingEnabled())
            TropoLogger.d("jump", "jumpToURL: %s", url);

        URI uri = getURI(Utils.realUrl(url));
        // Unparseable or scheme-less URLs are silently ignored.
        if(uri == null || uri.getScheme() == null)
            return;

        switch (uri.getScheme()) {
            case "action":
                handleURI(uri, null, null);
                break;
            case "http":
            case "https":
                handleJumpUrl(url, ignoreFurtherJumps);
                break;
            default:
                // Before leaving the app, makes sure there is a page behind the external one,
                // jumping to first_jump_url if history is empty.
                checkHistory();
                urlFilter.handleExternalUrl(url);
                break;
        }
    }

    private void handleURI(URI uri, final ActionRequestListener listener, Object tag) {
        final String urlString = uri.toString();
        ActionHandler handler = actionHandlers.get(uri.getHost());
        if (handler != null) {
            String path = uri.getPath();
            if (path != null && !path.isEmpty()) {
                String action = path.substring(1);
                String paramsEncoded = Utils.parseParameters(urlString).get("params");
                String params = Utils.decode(paramsEncoded);
                //start actions
                JSONObject p = params == null ? new JSONObject() : new JSONObject(params);
                try {
                    handler.handleAction(action, p, tag, listener);
                } catch (IllegalArgumentException bad) {
                    // A handler signals malformed input with IllegalArgumentException, which the
                    // caller receives as a bad-request response.
                    Utils.notifyAsyncListener(listener, CacheResponse.badRequestResponse());
                }
                return;
            }
        }
        //if no such method - return error
        Utils.notifyAsyncListener(listener, CacheResponse.notFoundResponse(urlString));
    }

    private URI getURI(String url) {
        try {
            return new URI(Utils.realUrl(url));
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private void handleJumpUrl(String url, boolean ignoreFurtherJumps) {
        start = System.currentTimeMillis();
        // No-op until controllers exist and initLayoutManager has run.
        if (controllers.isEmpty() || layoutManager == null) return;
        if (!ignoreJumps) {
            if (ignoreFurtherJumps) {
                // further jumps are ignored until this jump has finished
                ignoreJumps = true;
            }
            if (!jumping && !layoutManager.isAnimating()) {
                jumping = true;
                startJumpTo(url);
            } else {
                nextUrl = url;
            }
        }
    }

    private void checkHistory() {
        if (history.isEmpty()) {
            String firstJumpUrl = Config.getURL("first_jump_url");
            if (Utils.isLoggingEnabled())
                TropoLogger.d("nav_m", "History is empty jumping to: %s", firstJumpUrl);

            handleJumpUrl(firstJumpUrl, true);
        }
    }

    private void startJumpTo(String url) {
        jumpStart = System.currentTimeMillis();
        url = Utils.realUrl(url, null);
        // URLs that the filter sends to the OS browser end the jump at once and open outside the
        // app.
        if ("os_browser".equals(urlFilter.filterUrl(url))) {
            jumping = ignoreJumps = false;
            checkHistory();
            urlFilter.handleExternalUrl(url);
            return;
        }

        DrawerLayout drawerLayout = layoutManager.getDrawerLayout();
        if (drawerLayout != null)
            drawerLayout.closeDrawers();
        // Set again because finishJump and onAnimationEnd call this method directly, and
        // onAnimationEnd only does so while jumping is false.
        jumping = true;
        JSONObject state = history.getJumpState(url);
        // No state for the URL ends the jump and, in modal mode, removes the modal.
        if (state == null) {
            jumping = ignoreJumps = false;
            if (layoutManager.isModalMode())
                layoutManager.removeModal();
            return;
        }

        /*
		 check if we will try to open a modal from history - force main url
		 */
        if ("modal".equals(state.search("transition.type")) && history.isEmpty()) {
            // A modal cannot open with nothing beneath it: the modal URL is queued, first_jump_url
            // is opened, and finishJump then opens the modal.
            nextUrl = url;
            startJumpTo(Config.getURL("first_jump_url"));
            return;
        }

        NotificationCenter.postNotification("navigation.before_jump",
                                            "is_back_jump", url.equals("http://troposphere/history/back"), "url", state.get("url"));

        modalDismissable = false;

        try {
            layoutManager.startMainTransition(state);
        } catch (LayoutManager.IllegalModalStateException e) {
            // Ends the jump as a finished one does: the flags are cleared or the queued URL starts.
            finishJump(0);
            return;
        }

        // Outside modal mode the activity's back button comes here, and controllers stop loading
        // resources for the page being left. The modal back handler is cleared in both cases.
        if (!layoutManager.isModalMode()) {
            mContext.setBackHandler(this);
            for (Controller controller : controllers)
                controller.cancelDownloadingResources();
        }
        mContext.setModalBackHandler(null);

        String stateUrl = (String) state.get("url");
        currentState = state;
        // WebCache reports back through requestFinished or requestFailed on this object.
        WebCache.getInstance().get(stateUrl, this, null);
    }

    public void handleMetadata(JSONObject metadata, String url) {
        for (Controller controller : controllers)
            controller.handleMetadata(metadata, url);
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public History getHistory() {
        return history;
    }

    public void setErrorHandler(ErrorHandler handler) {
        errorHandler = handler;
    }

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public void setAdHandler(AdHandler handler) {
        adHandler = handler;
    }

    public AdHandler getAdHandler() {
        return adHandler;
    }

    @Override
    public void backPressed() {
        handleUrl("http://troposphere/history/back");
    }

    public boolean isJumping() {
        // Also true while a layout animation runs with no request pending.
        return jumping || (layoutManager != null && layoutManager.isAnimating());
    }

    public boolean isInitialized() {
        return controllers != null && !controllers.isEmpty();
    }

    @Override
    public void requestFinished(CacheResponse response) {
        TropoLogger.d("profile", "jump returned: %dms", System.currentTimeMillis() - start);
        // This local shadows the static start. It stays 0 unless logging is on, and finishJump
        // only logs the elapsed time when logging is on.
        long start = 0;
        if (Utils.isLoggingEnabled()) {
            String message = "Request finished: ConType is: %s. StatCode: %d";
            TropoLogger.d("jump", message, response.getContentType(), response.getStatusCode());
            start = System.currentTimeMillis();
        }

        // Non-200 responses always leave the modal dismissable. Otherwise the metadata flag
        // decides, defaulting to true.
        modalDismissable = response.getStatusCode() != 200 || response.getMetadata().optBoolean("modal_dismissable", true);
        try {
            response.state = currentState;

            boolean isHandled = false;
            for (Controller controller : controllers) {
                boolean handled = controller.handleJump(response);
                if (handled && Utils.isLoggingEnabled())
                    TropoLogger.d("jump", "Jump was handled by %s", controller.getClass().getSimpleName());
                // Every controller is asked, even after one has handled the jump.
                isHandled |= handled;
            }
            if (!isHandled) {
                if (errorController != null)
                    errorController.handleJump(response);
            }
            // Only reached if no controller threw. In the catch path the error response is shown
            // but not added to history.
            history.add(response);
        } catch (Throwable e) {
            if (Utils.isLoggingEnabled())
                e.printStackTrace();
            response = new CacheResponse(response.getURL(), null, WebCache.DEFAULT_RESPONSE_ERROR);
            errorController.handleJump(response);
        } finally {
            // Runs in every case, so a failing controller cannot leave jumping stuck at true.
            finishJump(start);
        }
    }

    private void finishJump(long start) {
        // While a queued URL runs, jumping and ignoreJumps keep their values, so a jump that
        // blocked further jumps keeps blocking until the whole chain ends.
        if (nextUrl != null) {
            // Cleared before the jump starts, since the jump may queue a URL of its own.
            String url = nextUrl;
            nextUrl = null;
            startJumpTo(url);
        } else {
            // Ok now we are free to start up the jumping machinery again
            jumping = ignoreJumps = false;
        }
        if (Utils.isLoggingEnabled())
            TropoLogger.d("jump", "handleJump() took %dms", System.currentTimeMillis() - start);
    }

    @Override
    public void requestFailed(CacheResponse response) {
        // Failures take the same path as successes. Controllers or the error controller decide how
        // to show the status code.
        requestFinished(response);
    }

    @Override
    public void processResponse(CacheResponse response) {
        response.getContentType();
        response.getJSONResources();
    }

    /**
     * you can add action with objects used in history url,
     * e.g.
     * addActionHandler("window_bar", new WindowBar())
     * then "action://window_bar/open" will invoke handler.handleAction("open", params)
     *
     * @param name
     * @param handler
     */
    public void addActionHandler(String name, ActionHandler handler) {
        actionHandlers.put(name, handler);
    }

    public boolean isModalDismissable() {
        return modalDismissable;
    }

    @Override
    public void handleProtocolUrl(Request request) {
        CacheRequest cacheRequest = (CacheRequest) request;
        final String url = request.getUrl();
        // Unparseable action URLs get a not-found response instead of being dropped, so the caller
        // is always answered.
        URI uri = getURI(Utils.realUrl(url));
        if(uri == null || uri.getScheme() == null) {
            Utils.notifyAsyncListener(cacheRequest.getListener(), CacheResponse.notFoundResponse(url));
            return;
        }
        // Replies go through ActionRequestListener, which sets the URL on each reply to the
        // original request URL.
        handleURI(uri, new ActionRequestListener(cacheRequest), cacheRequest.getTag());
    }

    @Override
    public void onAnimationEnd() {
        // If a jump is running, finishJump picks up the queued URL instead, so only one jump
        // starts.
        if (!jumping && nextUrl != null) // start a jump queued during the animation
        {
            String url = nextUrl;
            nextUrl = null;
            startJumpTo(url);
        }
    }

    Context getContext() {
        return mContext;
    }

    @Override
    public void handleAction(String action, JSONObject params, Object tag, ActionRequestListener listener) {
        if (action.equals("invalidate_view_caches"))
            for (Controller c : controllers)
                c.invalidateViewCaches();
        history.clearViewCache();
    }

    public void addBackgroundUpdateHandler(BackgroundUpdateHandler handler) {
        mBackgroundUpdateHandlers.add(handler);
    }

    public ArrayList<BackgroundUpdateHandler> getBackgroundUpdateHandlers() {
        return mBackgroundUpdateHandlers;
    }

    public ActionHandler getActionHandler(String name) {
        return actionHandlers.get(name);
    }

    @Override
    public void onCancel() {
    }

    /**
     * Passes the result of an action URL back to the Volley request that asked for it. Success is
     * delivered through the request, and failure goes to the request's own listener.
     */
    public static class ActionRequestListener implements WebCache.AsyncRequestListener {

        private CacheRequest mRequest;
        private boolean cancelled;

        public ActionRequestListener(@NonNull CacheRequest request) {
            mRequest = request;
        }

        @Override
        public void processResponse(CacheResponse response) {

        }

        @Override
        public void requestFinished(CacheResponse response) {
            //make sure it returns request url, not response url
            //response url is for internal use only
            response.setUrl(mRequest.getUrl());
            mRequest.deliverResponse(response);
        }

        @Override
        public void requestFailed(CacheResponse response) {
            //make sure it returns request url, not response url
            //response url is for internal use only
            response.setUrl(mRequest.getUrl());
            mRequest.getListener().requestFailed(response);
        }

        @Override
        public void onCancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            // True if either this listener got onCancel or the wrapped request was cancelled.
            return cancelled || mRequest.isCanceled();
        }
    }
}
