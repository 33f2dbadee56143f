package com.ralnotor.troposphere.core;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import org.jsonmap.JSONObject;

/**
 * This class should be used as a superclass of all controllers that want to conform to Troposphere
 * standard of implementing controllers with supported mimetype.Class provides several useful defaults.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class BaseController<T extends View> extends Controller<T> {
    protected JSONObject mJumpState;
    protected JSONObject metadata;
    protected JSONObject jumpState;

    protected String mSupportedMimetype;
    private String mPreferences;

    /**
     * Whether the modal transition is started immediately when the view is shown in modal mode.
     */
    protected boolean mStartModalTransitionImmediately = true;

    private boolean mShouldUseSSVC;

    protected Handler mHandler;

    public BaseController(NavigationManager manager) {
        super(manager);
        NotificationCenter.bind(this);
        mHandler = new Handler(Looper.getMainLooper());

        TroposphereController annotation = getClass().getAnnotation(TroposphereController.class);
        if (annotation == null) {
            return;
        }

        mSupportedMimetype = annotation.mimeType();
        mShouldUseSSVC = annotation.cacheEnabled();
        mPreferences = annotation.preferences();
        mIsModal = annotation.isModal();
    }

    /**
     * Handles the jump: checks the mimetype, stores the response state and either reuses an
     * existing view or creates and shows a new one, then calls {@link #handleResources(CacheResponse)}.
     *
     * @return true if this class decides to handle response on any level.
     */
    @Override
    public boolean handleJump(CacheResponse response) {
        // onNewJump runs before the error check, so subclasses see every jump, including error
        // responses and ones of a foreign mimetype.
        onNewJump(response);
        // The superclass call only forwards metadata to handleMetadata; its return value is
        // ignored here.
        super.handleJump(response);

        if (response.isError) {
            return false;
        }
        if (!shouldHandleResources(response)) {
            onUnhandledJump(response);
            return false;
        }

        // These fields are set only after the mimetype check passes, so an unhandled or error jump
        // leaves the previous jump's resources, URLs and state in place.
        mResources = response.getJSONResources();

        baseUrl = response.getURL();
        baseLocation = response.getLocation();
        mJumpState = response.state;
        metadata = response.getMetadata();

        // A "back_view" left in the jump state is reused as is, bypassing both the URL cache and
        // createView; the cast is unchecked, so a view of another type fails later, not here.
        view = (T) mJumpState.get("back_view");
        if (view != null) {
            onUseCachedView();
            return true;
        }

        boolean viewCanBeCached = isViewCacheEnabled();
        // The cached-view lookup runs only when the annotation enabled caching; it also records
        // lastUrl and the expiry for the next jump whenever it declines.
        if (viewCanBeCached && useCachedViewForResponse(response)) {
            onUseCachedView();
            return true;
        }

        checkView();
        // The freshly created view becomes the new cache entry, and the previous cachedView is
        // destroyed first so its hierarchy is not leaked. If it is the same object as view, that
        // view is destroyed too.
        if (viewCanBeCached) {
            destroyView(cachedView);
            cachedView = view;
        }
        // Resources are handled only after the view exists and is shown, so handleResources may
        // rely on view when createView produced one.
        handleResources(response);
        return true;
    }

    /**
     * @return Whether this controller should handle response or forward it to next in chain.
     */
    protected boolean shouldHandleResources(CacheResponse response) {
        // Comparison is exact and case-sensitive. A controller without the annotation has a null
        // mimetype and so never handles a jump here.
        return response.getContentType().equals(mSupportedMimetype);
    }

    /**
     * Called immediately after controller decides to handle remote resources.
     * Default implementation simply calls {@link #handleResources()}.
     */
    protected void handleResources(CacheResponse response) {
        handleResources();
    }

    /**
     * Called when this controller is supposed to handle the jump resources.
     * Default implementation is empty.
     */
    protected void handleResources() {
    }

    /**
     * Called at the start of every jump, before the response is processed.
     * Default implementation is empty.
     */
    protected void onNewJump(CacheResponse response) {

    }

    /**
     * Called when mimetype check fails.
     */
    protected void onUnhandledJump(CacheResponse response) {

    }

    /**
     * Called when an already existing view is reused for the jump.
     */
    protected void onUseCachedView() {
    }

    /**
     * Checks if controllers are allowed to cache their views.
     */
    protected boolean isViewCacheEnabled() {
        return mShouldUseSSVC;
    }

    /**
     * Determines whether {@link #cachedView} should be used.
     * Default implementation checks if <code>response.getURL().equals(lastUrl)</code> and cachedView isn't expired
     * or internet is not available.
     */
    @Override
    protected boolean useCachedViewForResponse(CacheResponse response) {
        String url = response.getURL();
        if (Utils.isLoggingEnabled()) {
            TropoLogger.d(TAG, "cV: %s, urlsEqual: %b, expires: %s, current: %s",
                    cachedView == null ? "null" : "ok",
                    url.equals(lastUrl),
                    Utils.formatDateLong(cacheExpires),
                    Utils.formatDateLong(System.currentTimeMillis()));
        }
        // A cached view is reused only for the same URL, and then only while unexpired or while
        // offline. An offline device therefore gets stale content rather than an error.
        if (cachedView != null && lastUrl != null && lastUrl.equals(url)) {
            // Unlike the superclass version, this one decides modal versus main from the layout
            // manager's current mode, not from the response state.
            if (cacheExpires > System.currentTimeMillis() || !Utils.isInternetAvailable()) {
                view = cachedView;
                showView();
                return true;
            }
        }

        // Any mismatch destroys the old cached view before the new URL and expiry are recorded.
        if (cachedView != null) {
            destroyCachedView(cachedView);
        }

        lastUrl = url;
        cacheExpires = response.getExpirationDate();
        return false;
    }

    /**
     * Destroys cached view. Default implementation calls {@link #destroyView(View)}.
     */
    @Override
    protected void destroyCachedView(T view) {
        destroyView(view);
    }

    /**
     * Shows {@link #view} inside {@link NavigationManager#getLayoutManager()}, as modal in modal mode
     * or as main view otherwise.
     */
    protected void showView() {
        if (manager.getLayoutManager().isModalMode()) {
            manager.getLayoutManager().setModal(view, this, false, mStartModalTransitionImmediately);
        } else {
            manager.getLayoutManager().setMainView(view);
        }
    }

    /**
     * Default implementation calls {@link #createView()} if {@link #view} is null and {@link #showView()} if view is not null.
     */
    protected void checkView() {
        // createView may leave view null; showView is then skipped and nothing is displayed.
        if (view == null) {
            long start = System.currentTimeMillis();
            createView();
            if (Utils.isDebugEnabled()) {
                TropoLogger.v("jump", "view created in %sms", System.currentTimeMillis() - start);
            }
        }
        if (view != null) {
            showView();
        }
    }

    /**
     * Method called when {@link #view} is null.
     * <p>
     * This implementation usually creates new instance of view,
     * inflates it's components, adds AsyncRequests and animations.
     * </p>
     */
    protected void createView() {

    }

    /**
     * Helper method that adds an asynchronous request for the image url taken from config.
     *
     * @param mod          - key for config (relative to {@link #basePath})
     * @param friendlyName - refId to use to get created request
     * @param imageKey     - key in config upon which url is taken (usually "image", "image_hover" or "image_pressed")
     */
    protected void createDrawableRequest(String mod, String friendlyName, String imageKey) {
        JSONObject config = (JSONObject) Config.opt(getAddress(mod));
        if (config == null) {
            return;
        }
        // The second argument is null, so no fallback URL is supplied; a missing image key skips
        // the request silently.
        String url = Utils.getAlternativeResourceUrl(config.opt(imageKey), null);
        if (url == null) {
            return;
        }
        addAsynchronousRequest(url, friendlyName, config);
    }

    protected void createDrawableRequest(String mod, String friendlyName) {
        createDrawableRequest(mod, friendlyName, "image");

    }

    /**
     * Returns drawable registered with specified name.
     * This method return null for non-yet downloaded drawable and drops a non-drawable response from cache.
     */
    public Drawable getDrawable(String refId) {
        AsyncState state = getAsyncState(refId);
        if (state == null) {
            return null;
        }
        // A non-drawable value means the cached entry is unusable, so its URL is deleted from
        // WebCache to force a fresh download next time.
        if (state.value instanceof Drawable) {
            return (Drawable) state.value;
        }
        CacheResponse response = state.response;
        if (response != null) {
            WebCache.getInstance().delete(response.getURL());
        }
        return null;
    }

    /**
     * Gets parent ViewGroup that can contain this view and set necessary parameters by himself.
     */
    public ViewGroup getParentView() {
        if (manager.getLayoutManager().isModalMode()) {
            return manager.getLayoutManager().modalContent;
        } else {
            return manager.getLayoutManager().contentContainer;
        }
    }

    /**
     * @return Preference object with name set by {@link TroposphereController#preferences()} annotation or local if no annotation was set.
     */
    public final SharedPreferences prefs() {
        return prefs(mPreferences);
    }

    /**
     * Retrieve a {@link SharedPreferences} object. An empty name returns the preferences
     * private to the activity, otherwise {@link #getSharedPreferences(String, int)} is used.
     *
     * @param name Desired preferences file. If a preferences file by this name does not exist, it will be created.
     * @return The single {@link SharedPreferences} instance that can be used
     * to retrieve and modify the preference values.
     */
    public final SharedPreferences prefs(String name) {
        // A null or empty name falls back to the activity-private preferences, so controllers
        // without a preferences annotation share that file.
        if (name == null || name.length() == 0) {
            return getActivity().getPreferences(MODE_PRIVATE);
        } else {
            return getSharedPreferences(name, MODE_PRIVATE);
        }
    }

    /**
     * Inflate a new view hierarchy from the specified xml resource. Throws
     * {@link InflateException} if there is an error.
     *
     * @param resource ID for an XML layout resource to load.
     * @return The root View of the inflated hierarchy.
     * @see #inflate(int, android.view.ViewGroup, boolean)
     */
    public T inflate(@LayoutRes int resource) {
        return inflate(resource, getParentView(), false);
    }

    /**
     * Inflate a new view hierarchy from the specified xml resource. Throws
     * {@link InflateException} if there is an error.
     *
     * @param resource     ID for an XML layout resource to load.
     * @param root         Optional view to be the parent of the generated
     *                     hierarchy (if <em>attachToRoot</em> is true), or else simply an object
     *                     that provides a set of LayoutParams values for root of the returned
     *                     hierarchy (if <em>attachToRoot</em> is false.)
     * @param attachToRoot Whether the inflated hierarchy should be attached to
     *                     the root parameter? If false, root is only used to create the
     *                     correct subclass of LayoutParams for the root view in the XML.
     * @return The root View of the inflated hierarchy. If root was supplied
     * and attachToRoot is true, this root is returned.
     */
    @SuppressWarnings("unchecked")
    public <E extends View> E inflate(@LayoutRes int resource, ViewGroup root,
                                      boolean attachToRoot) {
        // The cast is unchecked; a layout whose root does not match E fails at the caller's
        // assignment.
        return (E) getLayoutInflater().inflate(resource, root, attachToRoot);
    }

    /**
     * Shorthand method that uses relative url.
     */
    @Override
    public void addRelativeAsynchronousRequest(String url, String friendlyName) throws IllegalArgumentException {
        addAsynchronousRequest(Utils.realUrl(url, baseUrl), friendlyName, null);
    }

    /**
     * @return layoutInflater prepared for this controller.
     * @see #getLayoutInflater()
     */
    @Override
    public Object getSystemService(String service) {
        // Requests for the layout inflater return a clone bound to this controller, so inflated
        // views get this ContextWrapper as their context.
        if (service.equals(LAYOUT_INFLATER_SERVICE)) {
            return getLayoutInflater();
        }
        return super.getSystemService(service);
    }

    /**
     * @return LayoutInflater used to inflate views in following methods ({@link #createView()}, etc).
     */
    public LayoutInflater getLayoutInflater() {
        LayoutInflater inflater = (LayoutInflater) super.getSystemService(LAYOUT_INFLATER_SERVICE);
        // A new clone is made on every call, which lets views inflated here resolve services
        // through this controller.
        return inflater.cloneInContext(this);
    }

    /**
     * @return JumpState delivered with response.
     */
    public JSONObject getJumpState() {
        return mJumpState;
    }

    /**
     * @return link to {@link TroposphereActivity} instance.
     */
    public TroposphereActivity getActivity() {
        // This holds only when the NavigationManager context is a TroposphereActivity; otherwise
        // the cast throws.
        return (TroposphereActivity) getBaseContext();
    }

    /**
     * @return the url of last performing handleJump request.
     * @see #baseUrl
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Causes the Runnable r to be added to the main thread's message queue,
     * to be run after the specified amount of time elapses.
     * The runnable will be run on the main thread.
     * <p>
     * The time-base is {@link android.os.SystemClock#uptimeMillis}.
     * Time spent in deep sleep will add an additional delay to execution.
     */
    public void postDelayed(Runnable runnable, long delayMillis) {
        mHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * Causes the Runnable r to be added to the main thread's message queue,
     * The runnable will be run on the main thread.
     */
    public void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * Syntactic sugar, shorthand for <code>TropoLogger.d(TAG, myFormatString, arg1, arg2, ...)</code>
     */
    public void logf(String string, Object... args) {
        TropoLogger.d(TAG, string, args);
    }

    /**
     * Syntactic sugar, shorthand for <code>TropoLogger.d(TAG, myFormatString)</code>
     */
    public void logf(String string) {
        TropoLogger.d(TAG, string);
    }

    /**
     * @return jumpResources from passed with last processed response.
     */
    public JSONObject getJumpResources() {
        return mResources;
    }

    /**
     * Destroys garbage from passed view and it's hierarchy.
     * You should call this method before putting new view into it.
     */
    public void destroyView(View view) {
        Utils.destroyView(view);
    }

    /**
     * Shorthand method for <code>getJumpResources().getUrl(configUrl, getBaseLocation())</code>.
     */
    public String resourceUrl(String configUrl) {
        // This throws if called before a handled jump, because mResources is then still null.
        return mResources.getUrl(configUrl, baseLocation);
    }

    /**
     * @return base location of the last processed response, used by {@link #resourceUrl(String)}.
     */
    public String getBaseLocation() {
        return baseLocation;
    }

    /**
     * @see LayoutManager#fadeInContent()
     */
    public void fadeInView() {
        manager.getLayoutManager().fadeInContent();
    }

    /**
     * @see LayoutManager#prepareFadeView()
     */
    public View prepareFadeInView() {
        return manager.getLayoutManager().prepareFadeView();
    }

    /**
     * @return Preference object with name set by mPreferences annotation or local if no annotation was set.
     */
    public SharedPreferences getPreferences() {
        return prefs(mPreferences);
    }

    /**
     * @return root view of this controller
     */
    public T getView() {
        return view;
    }

    /**
     * @return metadata of the last processed response.
     */
    public JSONObject getMetadata() {
        return metadata;
    }
}
