/*
 * A WebView subclass that shows app pages, routes their links and JavaScript bridge calls to the
 * app, and serves some resources from the asset folder and the web cache. Page loads go through
 * loadUrl or loadDataWithBaseURL, which mark the view as loading and block direct JavaScript. The
 * WebView picture callback then marks the page ready, calls the page's tropoContextReady function
 * and runs any JavaScript that was queued meanwhile. Every navigation is caught by the inner
 * client and passed to processUrl, which handles a few internal command URLs itself and hands the
 * rest to the jump target or the owning controller. Notification observers, ad padding, scroll
 * restore and scroll blocking all share the view's state flags.
 */
package com.ralnotor.troposphere.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.http.SslError;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.DatePicker;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.interfaces.LoadingIndicator;
import com.ralnotor.troposphere.interfaces.WebViewStaticDelegate;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.VideoClient;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Also serves as its own picture listener, to detect when rendering is finished, and as the size
 * listener of an attached ad container.
 */
public class HtmlView extends WebView implements WebView.PictureListener, AdContainer.AdSizeListener {

    /**
     * Called once a load has produced a picture, the page has reached progress 100 and the ready
     * call has been made.
     */
    public interface RenderListener {
        void renderCompleted();
    }

    public static final String ANDROID_ASSET_FONTS = "/android_asset/fonts";
    /**
     * Maps a message name to the JavaScript callback registered for it. A later registration under
     * the same name replaces the earlier one.
     */
    private HashMap<String, AppMessageParam> appMessages = new HashMap<>();

    /**
     * Holds the callback name and whether the observer stays registered while the view is detached
     * from a window.
     */
    private class AppMessageParam {
        String callbackName;
        boolean listenWhenCached;
        AppMessageParam(String callbackName, boolean listenWhenCached) {
            this.callbackName = callbackName;
            this.listenWhenCached = listenWhenCached;
        }
    }

    /**
     * Requests focus on touch down and up when the view lacks it, so the page can take keyboard
     * input.
     */
    private OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!view.hasFocus()) {
                        view.requestFocus();
                    }
                    break;
            }
            // Returning false leaves the event to the WebView, so taps and scrolling still work.
            return false;
        }
    };

    /**
     * Milliseconds that destroy(long) waits before tearing down the WebView when the view is
     * detached with destroy-on-detach set.
     */
    public static final int DESTROY_DELAY = 1000;

    /**
     * Chrome client that restores a saved vertical scroll position once, after the first full load
     * of a non-blank page. It extends VideoClient, so it keeps the video handling of the default
     * client.
     */
    private class ScrollUpdater extends VideoClient {
        private boolean restored;

        long animStart;

        /**
         * Target Y offset in screen pixels, which is content height multiplied by scale.
         */
        private final int scroll;

        ScrollUpdater(TroposphereActivity activity, int scroll) {
            super(activity);
            this.scroll = scroll;
        }

        @Override
        public void onProgressChanged(WebView view, final int newProgress) {
            super.onProgressChanged(view, newProgress);
            // restored ensures the restore is scheduled only once, even though progress can report
            // 100 several times.
            if (newProgress == 100 && !restored && !HtmlView.this.isBlank()) {
                TroposphereActivity.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToY(scroll);
                    }
                }, 50);
                restored = true;
            }
        }

        private void scrollToY(final int scroll) {
            scrollToY(scroll, 0);
        }

        /**
         * ttl is the total delay already spent retrying. It grows by 50 on each retry, so the wait
         * is capped at about one second, or 20 retries, before scrolling anyway.
         */
        private void scrollToY(final int scroll, final int ttl) {
            Rect rect = new Rect();
            getLocalVisibleRect(rect);
            int contentHeight = (int)(getContentHeight() * getScale());

            // Waits while the content is still shorter than the target or the page has not yet
            // drawn its first picture, because scrolling early would be clamped to a short page.
            if (ttl < 1000 && (contentHeight < scroll || mViewIsLoading)) {
                TroposphereActivity.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToY(scroll, ttl + 50);
                    }
                }, 50);
                return;
            }

            int fixedScroll = scroll;
            // Clamps the scroll so the viewport does not run past the end. For example, with a
            // visible height of 800, a content height of 2000 and a target of 1500, the result is
            // min(1500, max(1200, 1)) = 1200.
            if ((rect.height() + scroll) > contentHeight) {
                fixedScroll = Math.min(scroll, Math.max(contentHeight - rect.height(), 1));
            }

            scrollTo(0, fixedScroll);
        }
    }

    public static final String TAG = "html_view";

    /**
     * Shared by every instance. It is told when a view's page is loaded or destroyed.
     */
    private static WebViewStaticDelegate staticDelegate = null;

    private BaseController controller;

    /**
     * True while a date picker dialog is open. Further #ShowDatePicker URLs fall through to normal
     * handling until the dialog is set or dismissed.
     */
    private boolean hasDatePicker;

    private AdContainer adContainer;
    private String adPosition;
    private boolean contentLoaded;
    /**
     * Optional handler that gets the first chance at any URL that is not an internal command.
     */
    private JumpTarget jumpTarget;

    private static String CACHE_URL;

    private RenderListener mRenderListener;

    static {
        try {
            URI uri = new URI(Config.getInitialUrl());
            CACHE_URL = uri.getScheme() + "://" + uri.getHost() + "/";
        } catch (URISyntaxException ignore) {
        }
    }

    public HtmlView(Context context) {
        this(context, null, 0);
    }

    public HtmlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HtmlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The view can only be inflated inside a BaseController, because URL handling, logging and
        // request tags all go through it.
        if (!(context instanceof BaseController)) {
            throw new IllegalStateException("Incorrect context");
        }
        controller = (BaseController)context;
        init(attrs, defStyleAttr);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init(AttributeSet attrs, int defStyle) {
        if(Utils.isDebugEnabled()) {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setWebContentsDebuggingEnabled(Utils.isDebugEnabled());
            }
        }

        setScrollContainer(true);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setFocusableInTouchMode(true);

        // JavaScript must be on for the Tropo bridge and the injected calls. Wide viewport with
        // overview mode fits pages to the screen width, which disableZoom may turn off again.
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setSavePassword(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // Exposes the @JavascriptInterface methods of this class to page scripts under the global
        // name Tropo.
        addJavascriptInterface(this, "Tropo");
        setOnTouchListener(touchListener);
        setWebChromeClient(new VideoClient(controller.getActivity()));

        TypedArray typed = getContext().obtainStyledAttributes(attrs, R.styleable.HtmlView, defStyle, 0);
        // The layer type comes from the XML attribute and defaults to software rendering. It is
        // kept in a field because clearView checks it.
        int layerType = typed.getInt(R.styleable.HtmlView_layerType, LAYER_TYPE_SOFTWARE);
        setLayerType(layerType);

        if (!typed.getBoolean(R.styleable.HtmlView_scroll_enabled, true)) {
            setScrollEnabled(false);
        }
        // Zoom controls are on unless the zoom_disabled attribute is true. A page's viewport meta
        // tag can still switch them off in checkZoomSupport.
        if (!typed.getBoolean(R.styleable.HtmlView_zoom_disabled, false)) {
            settings.setBuiltInZoomControls(true);
        }
        typed.recycle();

        // Installed through super because this class's setWebViewClient only stores an external
        // client inside the inner client.
        mWebViewClient = new InternalWebViewClient();
        super.setWebViewClient(mWebViewClient);

        // Fully transparent, so the parent's background shows until the page paints.
        setBackgroundColor(0x00000000);
    }

    /**
     * Handles internal command URLs in order: tracking, sharing, persisting, then the date picker.
     * Anything else goes to the jump target and finally to the controller. The command handlers
     * return early, so a command URL never reaches the controller.
     */
    private void processUrl(String stringUrl) {
        if (stringUrl.startsWith("tropo://")) {
            stringUrl = "http" + stringUrl.substring(5);
        }
        // Posts an app notification named by the decoded message parameter, with the decoded
        // params parameter parsed as a JSON object.
        if (stringUrl.startsWith("http://troposphere/track_message?")) {
            HashMap<String, String> params = Utils.parseParameters(stringUrl);
            NotificationCenter.postNotification(URLDecoder.decode(params.get("message")),
                new org.jsonmap.JSONObject(URLDecoder.decode(params.get("params"))));
            return;
        } else if (stringUrl.startsWith("http://troposphere/share")) {
            HashMap<String, String> params = Utils.parseParameters(stringUrl);
            String url = params.get("url");
            if (!TextUtils.isEmpty(url)) {
                String title = params.get("title");
                if (!TextUtils.isEmpty(title)) {
                    title = URLDecoder.decode(title);
                }

                NotificationCenter.postNotification("app.share", "url", URLDecoder.decode(url), "title", title);
            }
            return;
        }  else if (stringUrl.startsWith("http://troposphere/persist")) {
            HashMap<String, String> params = Utils.parseParameters(stringUrl);
            String json = URLDecoder.decode(params.get("json"));
            Environment.env.persist(json);
            return;
        }

        // Only one picker is shown at a time. The date parameter gives the initial date, and
        // field_id is passed back to the page when a date is chosen.
        if ((stringUrl.contains("#ShowDatePicker")) && (!hasDatePicker)) {
            HashMap<String, String> params = Utils.parseParameters(stringUrl);
            showDatePickerDialog(params.get("date"), params.get("field_id"));
            return;
        }

        // When the jump target returns true the URL counts as handled. Otherwise the controller
        // still processes it.
        if (jumpTarget != null) {
            if (jumpTarget.jumpToUrl(stringUrl)) {
                return;
        }
        }
        controller.processUrl(stringUrl);
    }

    /**
     * Shows a date picker preset to the given yyyy-MM-dd date, or to today. When a date is set, it
     * calls the page's setDate function with the chosen date and the field id.
     */
    private void showDatePickerDialog(String dataString, final String fieldID) {
        hasDatePicker = true;
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(parseDate(dataString));
        final HtmlView view = this;
        DatePickerDialog dialog = new DatePickerDialog(view.getContext(),
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    // DatePicker months are zero-based, hence month + 1. Month 0 becomes "01", and
                    // the year is padded to width 4.
                    String selectedDate = Utils.format("%4d-%02d-%02d", year, month + 1, day);
                    String jsCode = Utils.format("javascript:setDate('%s', '%s')", selectedDate, fieldID);
                    view.loadUrl(jsCode);
                    view.hasDatePicker = false;
                }
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH));
        // Clears the flag on every dismissal, including cancel, so a later request can open a new
        // picker.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                view.hasDatePicker = false;
            }
        });
        dialog.show();
    }

    /**
     * Returns epoch milliseconds for a yyyy-MM-dd string in the default time zone. It falls back
     * to the current time for null, empty or unparsable input.
     */
    private long parseDate(String stringDate) {
        if (!TextUtils.isEmpty(stringDate)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                Date date = dateFormat.parse(stringDate);
                return date.getTime();
            } catch (ParseException ignore) {
            }
        }
        return System.currentTimeMillis();
    }

    /**
     * Keeps the chosen layer type so clearView can check it later.
     */
    public void setLayerType(int layerType) {
        super.setLayerType(layerType, null);
        this.layerType = layerType;
    }

    /**
     * Loads an HTML string and resets the readiness state. JavaScript sent after this is queued
     * until onNewPicture sees the new page rendered. Calls are ignored after destroy or when data
     * is null.
     */
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        if (wasDestroyed) return;
        if (data == null) return;

        if (historyUrl == null) {
            historyUrl = baseUrl;
        }

        TropoLogger.v(TAG, "loading: %s", baseUrl);

        // Marks a load in progress and re-registers the picture listener, which onNewPicture
        // removes after each ready call.
        contentLoaded = true;
        mViewIsLoading = true;
        mJsEngineReady = false;
        setPictureListener(this);
        this.baseUrl = baseUrl;
        data = replaceUnsupportedCharacters(data);
        checkZoomSupport(data);

        // The delegate is always told this view is deactivated. It is activated again only when
        // the page contains the analytics marker string.
        if (staticDelegate != null){
            staticDelegate.webViewDeactivated(this);
            if(data.contains("StaticDelegate_enable_analytics_tracking")){
                staticDelegate.webViewActivated(this);
            }
        }

        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        blank = false;
    }

    private static String replaceUnsupportedCharacters(String data) {
        // Replaces the paragraph separator (U+2029) with a space
        return data.replace('\u2029', ' ');
    }

    /**
     * Scans the HTML line by line and stops at the first line containing "<body". A viewport meta
     * tag before that with maximum-scale=1.0 on the same line disables zoom.
     */
    private void checkZoomSupport(String data) {
        StringTokenizer tokenizer = new StringTokenizer(data, "\n");
        while (tokenizer.hasMoreTokens()) {
            String str = tokenizer.nextToken();
            // Matches only when "<meta ", "viewport" and "maximum-scale=1.0" appear in that order
            // on one line.
            if (str.matches(".*?<meta .*?viewport.*?maximum-scale=1\\.0.*")) {
                disableZoom();
                return;
            } else if (str.contains("<body")) {
                return;
            }
        }
    }

    /**
     * Resets a view that has loaded content to about:blank, which also sets the blank flag through
     * loadUrl. It does nothing before the first load or after destroy.
     */
    public void clearView() {
        if (wasDestroyed) return;
        if (contentLoaded) {
            destroyDrawingCache();
            super.clearView();
            loadUrl("about:blank");
            // The scroll to 1 is posted so it runs after the blank page load starts. It only
            // applies when an indicator is used or the layer type is none, and never while
            // scrolling is blocked.
            if (hasIndicator || layerType == LAYER_TYPE_NONE) {
                if (!blockScroll) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            scrollTo(0, 1);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onNewPicture(WebView view, Picture picture) {
        // Remembers that a load's first picture arrived, so the ready step still runs on a later
        // picture if progress was below 100 at first.
        callTropoReady |= mViewIsLoading;
        if (mViewIsLoading) {
            hideIndicator();
            if (scrollUpdater != null) {
                scrollUpdater.animStart = System.currentTimeMillis();
            }
            mViewIsLoading = false;
            if (adContainer != null) {
                adSizeChanged(adContainer.getMeasuredWidth(), adContainer.getMeasuredHeight());
            }
            // Only while overview mode is still on, which disableZoom may have turned off for this
            // page.
            if (getSettings().getLoadWithOverviewMode()) {
                setInitialScale((int) getScaleX());
            }
        }

        if (callTropoReady && getProgress() == 100) {
            // The flag must be set before the ready call, or loadJavaScript would queue
            // tropoContextReady instead of running it. Queued calls run after it, so the page's
            // ready handler goes first.
            mJsEngineReady = true;
            loadJavaScript("javascript: tropoContextReady()");
            callTropoReady = false;
            executeQueuedJs();
            // The listener is removed until the next load sets it again, so later redraws do not
            // repeat the ready step.
            setPictureListener(null);

            if (mRenderListener != null) {
                mRenderListener.renderCompleted();
            }
        }
    }

    /**
     * Runs queued javascript: URLs in the order they arrived. It is called only once the engine is
     * marked ready, so none of them is queued again.
     */
    private void executeQueuedJs() {
        if (mJsCalls == null || mJsCalls.isEmpty()) {
            return;
        }

        for (String call : mJsCalls) {
            loadJavaScript(call);
        }
        // The list is dropped rather than cleared. queueJsCall creates a new one on demand.
        mJsCalls = null;
    }

    public HtmlView showIndicator() {
        if (indicator != null) {
            indicator.showIndicator();
        }
        return this;
    }

    /**
     * Hides the explicit indicator when one is set. Otherwise it asks a direct parent that is an
     * IndicatorContainer. Nothing happens unless an indicator was enabled.
     */
    public void hideIndicator() {
        if (hasIndicator) {
            if (indicator != null) {
                indicator.hideIndicator();
            } else {
                View view = (View)getParent();
                if (view instanceof IndicatorContainer) {
                    ((IndicatorContainer) view).hideIndicator();
                }
            }
        }
    }

    private InternalWebViewClient mWebViewClient;
    private boolean blockScroll;
    private ScrollUpdater scrollUpdater;

    /**
     * A null indicator clears the reference but leaves hasIndicator as it was.
     */
    public void setIndicator(LoadingIndicator indicator) {
        this.indicator = indicator;
        if (indicator != null) {
            hasIndicator = true;
        }
    }

    /**
     * Disabling scrolling hides the scroll bars, consumes drag moves, and makes scrollTo and
     * scrollBy no-ops. Enabling it clears the touch listener entirely.
     */
    public void setScrollEnabled(boolean scrollEnabled) {
        if (scrollEnabled) {
            blockScroll = false;
            setVerticalScrollBarEnabled(true);
            setHorizontalScrollBarEnabled(true);
            setOnTouchListener(null);
    } else {
            blockScroll = true;
            setVerticalScrollBarEnabled(false);
            setHorizontalScrollBarEnabled(false);
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Consuming only ACTION_MOVE lets taps still reach the page while drags cannot
                    // scroll it.
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }
            });
        }
    }

    /**
     * True only after loadUrl with exactly "about:blank". Loading HTML data or any other URL sets
     * it back to false.
     */
    private boolean blank;

    private boolean hasIndicator;

    private boolean destroyOnDetachFromWindow;
    private int layerType;
    /**
     * Set by onNewPicture while a load's first picture is pending the ready call, and cleared once
     * tropoContextReady has been sent.
     */
    private boolean callTropoReady;

    /**
     * True from the start of a page load until the first picture of that load is drawn.
     */
    private boolean mViewIsLoading;
    private LoadingIndicator indicator;
    private boolean attachedToWindow;
    /**
     * javascript: URLs waiting for the engine to be ready. It is null when nothing is queued.
     */
    private ArrayList<String> mJsCalls;
    /**
     * False from the start of each load until onNewPicture sends tropoContextReady. While false,
     * every javascript: URL is queued.
     */
    private boolean mJsEngineReady;
    private String baseUrl;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedToWindow = true;
        for (Map.Entry<String, AppMessageParam> entry : appMessages.entrySet()){
            if (entry.getValue().listenWhenCached) {
                continue;
            }
            try {
                NotificationCenter.addObserver(this, entry.getKey(), "onAppMessage");
            } catch (NoSuchMethodException ignored) {
            }
        }
        NotificationCenter.bind(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The flag is cleared before the super call, so isAttachedToWindowPreKitKat reports false
        // during the rest of detachment.
        attachedToWindow = false;
        super.onDetachedFromWindow();
        pausePlayers();
        if (destroyOnDetachFromWindow) {
            // Destruction is delayed, so the pause script queued just above can run on the WebView
            // first.
            destroy(DESTROY_DELAY);
        }
        for (Map.Entry<String, AppMessageParam> entry : appMessages.entrySet()){
            if (entry.getValue().listenWhenCached) {
                continue;
            }
            NotificationCenter.removeObserver(this, entry.getKey());
        }
        NotificationCenter.unbind(this);
    }

    /**
     * Reports the attach state tracked by this class's own callbacks.
     */
    public boolean isAttachedToWindowPreKitKat() {
        return attachedToWindow;
    }

    public void setDestroyOnDetachFromWindow() {
        destroyOnDetachFromWindow = true;
    }

    private boolean wasDestroyed;

    /**
     * Destroys at once, notifies the static delegate and removes all notification observers. Once
     * destroyed, the load methods return early.
     */
    public void destroy() {
        if (staticDelegate != null){
            staticDelegate.webViewDeactivated(this);
        }
        super.destroy();
        NotificationCenter.removeObserver(this);
        wasDestroyed = true;
    }

    /**
     * Removes observers at once but runs the WebView teardown later on this view's message queue.
     * The destroyed flag is set only when that runnable runs.
     */
    public void destroy(long delayMillis) {
        NotificationCenter.removeObserver(this);
        final HtmlView view = this;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                view.wasDestroyed = true;
                HtmlView.super.destroy();
            }
        }, delayMillis);
    }

    /**
     * Runs the configured end-jump JavaScript function when the app exits or goes to the
     * background, and on every detach. It goes straight to the WebView, without the readiness
     * queue.
     */
    @NotificationMethod(
        messages = {
            "app.exit",
            "app.exit_to_background"
        }
    )
    public void pausePlayers() {
        if (wasDestroyed) return;
        String endJumpJs = Config.opt("webview.end_jump_js_function", null);
        if (endJumpJs == null) {
            return;
        }
        super.loadUrl("javascript: " + endJumpJs);
    }

    public void scrollBy(int x, int y) {
        if (blockScroll) {
            return;
        }
        super.scrollBy(x, y);
    }

    /**
     * Besides the blocked-scroll check, any non-zero Y is clamped like in ScrollUpdater so the
     * viewport never passes the content end. The max(..., 1) keeps the offset at least 1 for short
     * pages.
     */
    public void scrollTo(int x, int y) {
        if (blockScroll) {
            return;
        }
        if (y != 0) {
            Rect rect = new Rect();
            getLocalVisibleRect(rect);
            int contentHeight = (int) (getContentHeight() * getScale());

            int fixedScroll = y;
            if ((rect.height() + y) > contentHeight) {
                fixedScroll = Math.min(y, Math.max(contentHeight - rect.height(), 1));
            }
            super.scrollTo(x, fixedScroll);
        } else {
            super.scrollTo(x, y);
        }
    }

    /**
     * Turns on indicator handling and, if no indicator is set, takes the nearest ancestor that
     * implements LoadingIndicator. If none is found, hideIndicator falls back to a parent
     * IndicatorContainer.
     */
    public void setHasIndicator() {
        hasIndicator = true;
        if (indicator == null) {
            ViewGroup container = (ViewGroup) getParent();
            while (container != null) {
                if (container instanceof LoadingIndicator) {
                    indicator = (LoadingIndicator)container;
                    break;
                }
                container = (ViewGroup) container.getParent();
            }
        }
    }

    public void setJumpTarget(JumpTarget jumpTarget) {
        this.jumpTarget = jumpTarget;
    }

    /**
     * javascript: URLs go through the readiness queue and never count as navigation. Real loads
     * after destroy are dropped.
     */
    public void loadUrl(String url) {
        if (wasDestroyed) {
            return;
        }
        if (loadJavaScript(url)) { //checks "javascript:"
            return;
        }
        super.loadUrl(url);
        blank = url.equals("about:blank");
        // Only http and https URLs restart the loading lifecycle. about:blank and other schemes
        // leave the readiness flags unchanged.
        if (url.matches("https?://.*")) {
            setPictureListener(this);
            contentLoaded = true;
            mViewIsLoading = true;
            mJsEngineReady = false;
        }
    }

    /**
     * Returns true when the URL was a javascript: call, whether it ran now or was queued. It
     * returns false for every other URL, which the caller must then load itself.
     */
    private boolean loadJavaScript(String url) {
        if (!url.startsWith("javascript:")) {
            return false;
        }
        if (!mJsEngineReady) {
            TropoLogger.v(TAG, "js engine not ready, queueing: %s", url);
            queueJsCall(url);
        } else {
            TropoLogger.v(TAG, "lU: %s", url);
            super.loadUrl(url);
        }
        return true;
    }

    private void queueJsCall(String url) {
        if (mJsCalls == null) {
            mJsCalls = new ArrayList<>();
        }
        mJsCalls.add(url);
    }

    public boolean isBlank() {
        return blank;
    }

    /**
     * Loads UTF-8 HTML from any thread. Off the main thread, the load is posted to the front of
     * the activity handler's queue, ahead of already-pending messages.
     */
    public void loadDataWithBaseUrl(final String baseUrl, final String data) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            loadDataWithBaseURL(baseUrl, data, "text/html", "UTF-8", baseUrl);
        } else {
            final HtmlView view = this;
            TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    view.loadDataWithBaseURL(baseUrl, data, "text/html", "UTF-8", baseUrl);
                }
            });
        }
    }

    /**
     * Overlays the ad container as a child view at the top left, full width and as tall as its
     * content. adSizeChanged later pads the page and moves the ad.
     */
    public void addAd(AdContainer adContainer, String position) {
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            0,
            0);
        addView(adContainer, params);

        adContainer.setAdSizeListener(this);

        this.adContainer = adContainer;
        this.adPosition = position;
    }

    /**
     * Makes room in the page for the ad. A null or "top" position sets the body's top margin. Any
     * other position sets bottom padding and moves the ad to the end of the content. With an ad
     * 200 pixels tall at scale 2.0, the page gets 100 CSS pixels.
     */
    @Override
    public void adSizeChanged(int width, int height) {
        if (adContainer == null) {
            return;
        }
        // Ad height converted from screen pixels to page pixels
        int displayedHeight = (int) (height / getScale());
         if ((this.adPosition != null) && (!this.adPosition.equals("top"))) {
            loadUrl(Utils.format("javascript: (function () { document.body.style.paddingBottom='%dpx';}())", displayedHeight));
            final HtmlView view = this;

            // The delay gives the page time to apply the new padding before the content height is
            // read. The ad's top is then placed so its bottom lines up with the scaled content
            // end.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int scaledContentHeight = (int) (view.getContentHeight() * view.getScale());
                    AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view.adContainer.getLayoutParams();
                    params.y = scaledContentHeight - height;
                    view.adContainer.setLayoutParams(params);
                }
            },50);
        } else {
            loadUrl(Utils.format("javascript: (function () { document.body.style.marginTop='%dpx';}())", displayedHeight));
        }
    }

    /**
     * Replaces the chrome client with one that restores the given scroll offset after the next
     * full load.
     */
    public void setScrollToRestore(int scroll) {
        scrollUpdater = new ScrollUpdater(controller.getActivity(), scroll);
        setWebChromeClient(scrollUpdater);
    }

    /**
     * Has no effect on Lollipop and later. On older versions it turns off zoom controls and the
     * wide-viewport fit.
     */
    public void disableZoom() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        final WebSettings settings = getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);
    }

    /**
     * Called from page script off the UI thread, so the work is posted to the view's thread. The
     * URL is combined with the page's base URL through Utils.realUrl before routing.
     */
    @JavascriptInterface
    public void handleUrl(final String url) {
        final HtmlView view = this;
        this.post(new Runnable() {
            @Override
            public void run() {
                view.processUrl(Utils.realUrl(url, view.baseUrl));
            }
        });
    }

    @JavascriptInterface
    public void messageBox(String title, String message, String negativeButton) {
        messageBox(title, message, negativeButton, null, null);
    }

    @JavascriptInterface
    public void messageBox(String title, String message, String negativeButton, String positiveButton) {
        messageBox(title, message, negativeButton, positiveButton, null);
    }

    /**
     * Shows a dialog that cannot be cancelled. The negative button is always added, and the
     * positive one only when it has a label. If a callback is named, it is called with true for
     * the positive button and false otherwise.
     */
    @JavascriptInterface
    public void messageBox(String title, String message, String negativeButton, String positiveButton, final String callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        final HtmlView view = this;
        DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (TextUtils.isEmpty(callback)) {
                    return;
                }
                // %b renders the button check as the literal true or false in the generated call.
                final String js = String.format("javascript:%s(%b)",
                        callback, whichButton == DialogInterface.BUTTON_POSITIVE);
                TroposphereActivity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.loadUrl(js);
                    }
                });
            }
        };

        builder.setMessage(message).setCancelable(false);
        if (!TextUtils.isEmpty(positiveButton)) {
            builder.setPositiveButton(positiveButton, buttonClickListener);
        }
        builder.setNegativeButton(negativeButton, buttonClickListener);
        builder.show();
    }

    @JavascriptInterface
    public void tropoRequest(String urlString, String callback) {
        tropoRequest(urlString, callback, null, null, null);
    }

    /**
     * Parses the JSON, passes it to Utils.executeVariants and returns the result as a string.
     */
    @JavascriptInterface
    public String processJSON(String json) {
        org.jsonmap.JSONObject jsonMap = new org.jsonmap.JSONObject(json);
        return Utils.executeVariants(jsonMap).toString();
    }

    @JavascriptInterface
    public void tropoRequest(String urlString, String callback, String method) {
        tropoRequest(urlString, callback, method, null, null);
    }

    @JavascriptInterface
    public void tropoRequest(String urlString, String callback, String method, String body) {
        tropoRequest(urlString, callback, method, body, null);
    }

    /**
     * Runs an HTTP request through the web cache and reports back to the named page function as
     * callback(status, headersObject, base64Body). The body is a quoted Base64 string, or null
     * when there is no data. Failures go to the same callback.
     */
    @JavascriptInterface
    public void tropoRequest(String urlString, final String callback,
                             String method, String body, String options) {
        WebCache.AsyncRequestAdapter ajaxRequest = new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                String data = response.getData() == null ? "null" :
                        Utils.format("'%s'", Base64.encodeToString(response.getData(), Base64.NO_WRAP));
                org.jsonmap.JSONObject headers =  new org.jsonmap.JSONObject(response.getResponseHeaders());
                String jsResponse = Utils.format("javascript:%s(%d, %s, %s);",
                        callback, response.getStatusCode(), headers.toString(), data);
                // Sent through loadJavaScript, so a response arriving during a page load waits in
                // the queue until the engine is ready.
                loadJavaScript(jsResponse);
            }

            @Override
            public void requestFailed(CacheResponse response) {
                requestFinished(response);
            }
        };

        org.jsonmap.JSONObject optionsJSON = options != null ? new org.jsonmap.JSONObject(options) : null;
        CacheRequest request = CacheRequest.createRequest(
            urlString, ajaxRequest, method, body, optionsJSON);
        // Tags the request with the controller's tag, which groups it with that controller's other
        // requests.
        request.setTag(controller.getTag());
        WebCache.getInstance().get(request);
    }

    public void setRenderListener(RenderListener renderListener) {
        mRenderListener = renderListener;
    }

    public interface JumpTarget {
        boolean jumpToUrl(String url);
    }

    /**
     * Returns the value as a JavaScript literal: "null" when missing, a JSON-quoted string for
     * strings, and toString() for everything else.
     */
    @JavascriptInterface
    public String getEnvValue(String strKey) {
        Object value = Environment.env.search(strKey);
        if (value == null)
            return "null";
        if (value instanceof String)
            return org.json.JSONObject.quote((String) value);
        return value.toString();
    }

    /**
     * Subscribes to the named app message at once, whatever the attach state. If no onAppMessage
     * method is found, nothing is stored.
     */
    @JavascriptInterface
    public void registerAppMessage(String messageName, String callback, boolean listenWhenCached) {
        try {
            NotificationCenter.addObserver(this, messageName,"onAppMessage");
            AppMessageParam param = new AppMessageParam(callback, listenWhenCached);
            appMessages.put(messageName, param);
        } catch (NoSuchMethodException ignored) {}
    }

    /**
     * Delivers an app message to the page callback registered for its name, passing the name and
     * the extra data, or null when the extra is missing or empty. Unregistered names are ignored.
     */
    @NotificationMethod(messages = {})
    public void onAppMessage(final NotificationCenter.AppMessage obj){
        final AppMessageParam objHash = appMessages.get(obj.name);
        if (objHash == null) {
            return;
        }
        String js;
        if (obj.extra == null || obj.extra.isEmpty()){
           js = String.format("javascript:%s('%s', %s)", objHash.callbackName, obj.name, "null");
        } else {
            js = String.format("javascript:%s('%s', %s)", objHash.callbackName, obj.name, obj.extra.toString());
        }
        // loadUrl must run on the main thread, so messages arriving on other threads are posted to
        // the activity handler.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            loadUrl(js);
        } else {
            final String finalJs = js;
            final HtmlView view = this;
            TroposphereActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    view.loadUrl(finalJs);
                }
            });
        }
    }

    /**
     * Sets the delegate for all instances. Passing null turns off the activation callbacks.
     */
    public static void setStaticDelegate(WebViewStaticDelegate staticDelegate) {
        HtmlView.staticDelegate = staticDelegate;
    }

    /**
     * Does not replace the internal client. The given client only receives forwarded callbacks, so
     * URL routing, font loading and cache serving stay in place.
     */
    public void setWebViewClient(WebViewClient client) {
        mWebViewClient.externalClient = client;
    }

    /**
     * Handles routing and resource interception itself and forwards every callback to an optional
     * external client. The results returned by the external client are not used; this class's own
     * results are returned.
     */
    private class InternalWebViewClient extends WebViewClient {
        WebViewClient externalClient;
        /**
         * True while a forwarded callback is running. A nested callback during that time is not
         * forwarded again.
         */
        private boolean clientState = false;

        /**
         * Always returns true, so the WebView never navigates on its own. Each URL is posted to
         * the handler and routed through processUrl.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            if (checkClientState()) {
                externalClient.shouldOverrideUrlLoading(view, url);
                clientState = false;
            }
            TroposphereActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    processUrl(url);
                }
            });
            return true;
        }

        /**
         * Returns true, and sets the busy flag, only when an external client exists and no
         * forwarded call is running. Callers reset the flag after forwarding.
         */
        private boolean checkClientState() {
            if (externalClient == null) {
                return false;
            }

            if (clientState) {
                return false;
            } else {
                clientState = true;
                return true;
            }
        }

        /**
         * Serves fonts under /android_asset/fonts from the app assets and serves URLs under
         * CACHE_URL from the web cache when the cached entry is valid. All other requests, and
         * cache misses, go to the default handling.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (checkClientState()) {
                externalClient.shouldInterceptRequest(view, url);
                clientState = false;
            }
            if (isAssetFont(url)) {
                return assetFont(url);
            }
            // Without a cache root, every non-font request is loaded over the network as usual.
            if ((CACHE_URL == null) || (!url.startsWith(CACHE_URL))) {
                return super.shouldInterceptRequest(view, url);
            }

            CacheResponse cache = WebCache.getInstance().get(url);
            if (cache.isValid()) {
                // The MIME type is guessed from the URL's extension and may be null, in which case
                // the WebView decides how to treat the data.
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String ext =  MimeTypeMap.getFileExtensionFromUrl(url);
                String type = mime.getMimeTypeFromExtension(ext);

                controller.logf("loading resource [%s] from cache, statusCode: %d, dataLength: %d, mimeType: %s",
                        url,
                        cache.getStatusCode(),
                        cache.getData() != null ? cache.getData().length : 0,
                        type);
                return new WebResourceResponse(type, "UTF-8", new ByteArrayInputStream(cache.getData()));
            } else {
                controller.logf("loading resource [%s] from cache FAILED, statusCode: %d, dataLength: %d",
                        url,
                        cache.getStatusCode(),
                        cache.getData() != null ? cache.getData().length : 0);
            }
            return super.shouldInterceptRequest(view, url);
        }

        private boolean isAssetFont(String url) {
            return url.contains(ANDROID_ASSET_FONTS);
        }

        /**
         * Maps the part after the font marker onto the assets fonts folder. Returning null on a
         * missing asset lets the WebView try the URL itself.
         */
        private WebResourceResponse assetFont(String url) {
            try {
                // For example, ".../android_asset/fonts/a.ttf" gives "/a.ttf" and then the asset
                // path "fonts/a.ttf".
                String folder = url.substring(url.indexOf(ANDROID_ASSET_FONTS) + ANDROID_ASSET_FONTS.length());
                String fontName = "fonts" + folder;
                InputStream is = getContext().getAssets().open(fontName);
                controller.logf("Loading asset font: %s", fontName);
                return new WebResourceResponse(null, null, is);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (checkClientState()) {
                externalClient.onPageStarted(view, url, favicon);
                clientState = false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (checkClientState()) {
                externalClient.onPageFinished(view, url);
                clientState = false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if (checkClientState()) {
                externalClient.onLoadResource(view, url);
                clientState = false;
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onPageCommitVisible(WebView view, String url) {
            if (checkClientState()) {
                externalClient.onPageCommitVisible(view, url);
                clientState = false;
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
            if (checkClientState()) {
                externalClient.onTooManyRedirects(view, cancelMsg, continueMsg);
                clientState = false;
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (checkClientState()) {
                externalClient.onReceivedError(view, errorCode, description, failingUrl);
                clientState = false;
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (checkClientState()) {
                externalClient.onReceivedError(view, request, error);
                clientState = false;
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (checkClientState()) {
                externalClient.onReceivedHttpError(view, request, errorResponse);
                clientState = false;
            }
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            if (checkClientState()) {
                externalClient.onFormResubmission(view, dontResend, resend);
                clientState = false;
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            if (checkClientState()) {
                externalClient.doUpdateVisitedHistory(view, url, isReload);
                clientState = false;
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (checkClientState()) {
                externalClient.onReceivedSslError(view, handler, error);
                clientState = false;
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            if (checkClientState()) {
                externalClient.onReceivedClientCertRequest(view, request);
                clientState = false;
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            if (checkClientState()) {
                externalClient.onReceivedHttpAuthRequest(view, handler, host, realm);
                clientState = false;
            }
        }

        /**
         * The key event is offered to the external client, but the default WebViewClient decides
         * whether it is overridden.
         */
        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            if (checkClientState()) {
                externalClient.shouldOverrideKeyEvent(view, event);
                clientState = false;
            }
            return super.shouldOverrideKeyEvent(view, event);
        }

        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            if (checkClientState()) {
                externalClient.onUnhandledKeyEvent(view, event);
                clientState = false;
            }
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            if (checkClientState()) {
                externalClient.onScaleChanged(view, oldScale, newScale);
                clientState = false;
            }
        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            if (checkClientState()) {
                externalClient.onReceivedLoginRequest(view, realm, account, args);
                clientState = false;
            }
        }
    }
}
