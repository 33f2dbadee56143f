/*
 * Keeps the user's bookmark list in local storage, renders it as HTML from a fetched template, and
 * adds, deletes or toggles entries in response to notifications and actions. Stored entries keep
 * URLs relative to the configured bookmarks base URL. getBookmarks builds a cached copy with
 * resolved URLs and publishes it in the shared environment under "bookmarks.list". Each change
 * reads a fresh stored array, edits it, writes it back and clears the cache, so the next
 * getBookmarks reloads. update records the current page URL and title that add, delete and toggle
 * use by default; on launch, stored URLs are rewritten through a versioned conversion map.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.SharedPreferences;
import android.view.View;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.DeviceDataManager;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.BookmarksView;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * Controller for bookmarks
 */

@TroposphereController(mimeType = "application/x-bookmarks-list+json", preferences = "bookmarks")
public class BookmarksController extends BaseController<BookmarksView> {
    /**
     * Preferences key holding the project version whose conversion has already been applied;
     * getCurrentVersion falls back to "0.0" when it is absent.
     */
    private static final String PREFERENCES_KEY = "bookmarks_version";
    /**
     * Set only by update: currentUrl has bookmarksBaseUrl stripped, and currentTitle falls back
     * from bookmark_name to title to defaultTitle.
     */
    private String currentTitle;
    private String currentUrl;
    private String defaultTitle;
    private String bookmarksBaseUrl;
    /**
     * Cache of the list with resolved URLs, filled by getBookmarks; null means the next call
     * reloads from storage.
     */
    private JSONArray bookmarks;
    /**
     * When true, every add, delete and init pushes the stored list to DeviceDataManager.
     */
    private boolean sendToDeviceData;

    /**
     * BookmarksController constructor
     * @param manager - NavigationManager that owns this controller
     */
    public BookmarksController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void init() throws Exception {
        sendToDeviceData = (boolean)Config.opt(getAddress("send_to_device_data"), false);
        defaultTitle = Config.getString(getAddress("lang.unnamed_bookmark_title"));
        // Must be set before getBookmarks runs, because loading resolves each stored URL against
        // it.
        bookmarksBaseUrl = Config.getURL(getAddress("base_url"));

        // Loads the cache early so the environment already has "bookmarks.list" before any view
        // exists.
        getBookmarks();

        if(sendToDeviceData) {
            // Sends a null "bookmarked_urls" first, then the current stored list read back from
            // storage.
            DeviceDataManager.getInstance().send(new JSONObject("bookmarked_urls", null));
            updateDeviceDataManager(null);
        }
    }

    @Override
    protected void createView() {
        view = new BookmarksView(this);

        // The nav bar is shown and resources are applied to the view only in modal mode; otherwise
        // the nav bar is hidden.
        if (manager.getLayoutManager().isModalMode()) {
            (view.findViewById(R.id.navbar)).setVisibility(View.VISIBLE);
            view.setResources(mResources, this);
        } else {
            (view.findViewById(R.id.navbar)).setVisibility(View.GONE);
        }
    }

    @Override
    protected void handleResources() {
        JSONArray bookmarks = getBookmarks();

        // Each bookmark with a data_url gets a request keyed "bookmark_data_" plus its resolved
        // URL; renderHtml rebuilds the same key to find the result.
        for (int i = 0; i < bookmarks.size(); i++) {
            JSONObject bm = bookmarks.getJSONObject(i);
            String dataURL = bm.optString("data_url", null);

            if (dataURL != null) {
                dataURL = Utils.realUrl(dataURL, baseUrl);
                addAsynchronousRequest(dataURL, String.format("bookmark_data_%s", dataURL));
            }
        }

        String url = Utils.realUrl(mResources.searchString("subviews.list_view.template_url"), baseUrl);
        addAsynchronousRequest(url, "template", null);

        // Nav bar images are requested only for a modal transition, and each image whose URL can't
        // be resolved is skipped.
        if (LayoutManager.isTransitionModal(mJumpState)) {
            JSONObject node = mResources.searchJSONObject("subviews.nav_bar.background_image");
            String backgroundImage = Utils.getAlternativeResourceUrl(node, "url", baseUrl);
            if(backgroundImage != null)
                addAsynchronousRequest(backgroundImage, "subviews.nav_bar.background_image", node);

            node = mResources.searchJSONObject("subviews.nav_bar.done_button_image_normal");
            String doneButtonImageNormal = Utils.getAlternativeResourceUrl(node, "url", baseUrl);
            if(doneButtonImageNormal != null)
                addAsynchronousRequest(doneButtonImageNormal, "subviews.nav_bar.done_button_image_normal", node);

            node = mResources.searchJSONObject("subviews.nav_bar.done_button_image_pressed");
            String doneButtonImagePressed = Utils.getAlternativeResourceUrl(node, "url", baseUrl);
            if(doneButtonImagePressed != null)
                addAsynchronousRequest(doneButtonImagePressed, "subviews.nav_bar.done_button_image_pressed", node);
        }

        downloadAdditionalResources();
    }

    @Override
    public void handleMetadata(JSONObject info, String sourceURL) {
        // Outside modal mode, each page's metadata becomes the current page for add, delete and
        // toggle; in modal mode it is ignored.
        if (!manager.getLayoutManager().isModalMode())
            update(sourceURL, info);
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        renderHtml();
    }

    /**
     * Builds html and inserts it to webView of element view
     */
    private void renderHtml() {
        // Without a view there is nothing to load into; deleteBookmark can reach this after
        // cancelDownloadingResources cleared the view.
        if (view == null) {
            return;
        }

        Controller.AsyncState templateState = getAsyncState("template");
        String template = (String)templateState.value;
        JSONArray bookmarks = getBookmarks();
        int count = bookmarks.size();

        for (int i = 0; i < count; i++){
            JSONObject bookmark = bookmarks.getJSONObject(i);
            String dataURL = bookmark.optString("data_url", null);

            if(dataURL != null) {
                dataURL = Utils.realUrl(dataURL, baseUrl);
                Controller.AsyncState dataState = getAsyncState(String.format("bookmark_data_%s", dataURL));
                // Only JSON object results are merged, so a failed or non-object download leaves
                // the entry unchanged.
                if(dataState != null && dataState.value instanceof JSONObject) {
                    // Fields from the downloaded data are written into the cached bookmark itself,
                    // so the template sees the stored fields and the data together, and the merge
                    // persists in the cache until it is cleared.
                    bookmark.putAll((JSONObject)dataState.value);
                }
            }
        }

        JSONObject json = new JSONObject("bookmarks", bookmarks);
        String html = renderTemplate(template, json);
        // The template response URL is the base, so relative links in the template resolve against
        // where it was fetched from.
        view.getHtmlView().loadDataWithBaseUrl(templateState.response.getURL(), html);
    }

    @NotificationMethod(messages = "bookmark.add")
    public void addBookmark() {
        addBookmark(currentUrl, currentTitle, null);
    }

    /**
     * Adds the given url to the stored bookmarks list, unless it is already there
     */
    private void addBookmark(String url, String title, JSONObject data) {
        // getStoredBookmarks returns a new JSONArray object, not the one cached by getBookmarks
        JSONArray bookmarks = getStoredBookmarks();
        // Resolves and then strips the base, so stored URLs stay relative: with base B and url
        // "a/x", realUrl gives B + "a/x" and "a/x" is saved.
        String urlToSave = Utils.realUrl(url, bookmarksBaseUrl).replace(bookmarksBaseUrl, "");

        boolean addbookmark = true;
        // A duplicate skips creation, messages and cache clearing, but storage is still rewritten
        // and device data still sent below.
        for (JSONObject bookmark: bookmarks.toJSONList()){
            String bookmarkUrl = bookmark.optString("url", null);
            if(bookmarkUrl != null && bookmarkUrl.equals(urlToSave)) {
                addbookmark = false;
                break;
            }
        }

        if (addbookmark) {
            JSONObject newBookmark;
            boolean silent = false;

            if (data == null) {
                newBookmark = new JSONObject();
            } else {
                newBookmark = new JSONObject(data);
                // "silent" and "source" come from the caller's data; they are removed so they are
                // not stored, and silent suppresses the JS callback, notification and HUD.
                silent = newBookmark.optBoolean("silent", false);
                newBookmark.remove("source");
                newBookmark.remove("silent");
            }

            newBookmark.put("url", urlToSave);
            newBookmark.put("title", title);
            newBookmark.put("version", Utils.getProjectVersion());
            // Inserted at index 0, so the list is kept newest first.
            bookmarks.add(0, newBookmark);
            // Only adding the page shown makes it bookmarked.
            if (urlToSave.equals(currentUrl))
                Environment.env.put("is_bookmarked", true);

            if (!silent) {
                JSONObject message;
                if(data == null)
                    message = new JSONObject();
                else
                    message = new JSONObject(data);
                message.put("url", url);
                message.put("title", title);

                // The JS callback only runs on the UI thread with a view; the notification and HUD
                // are sent either way.
                if (view != null && Utils.isUiThread()){
                    view.getHtmlView().loadUrl(String.format("javascript:bookmark_added(%s)", message.toString()));
                }
                NotificationCenter.postNotification("bookmark.added", message);

                String hudUrl = Utils.createActionUrl(
                        "hud",
                        "show",
                        new JSONObject(
                            "text", Config.getString(getAddress("lang.label.bookmark_added_message")),
                            "image", "add_bookmark"
                        ));
                manager.handleUrl(hudUrl);
            }
            invalidateViewCaches();
            // Clearing the cache makes the next getBookmarks reload storage, which by then
            // includes the new entry.
            this.bookmarks = null;
        }
        // Runs whether or not an entry was added, pushing the array that is about to be stored.
        updateDeviceDataManager(bookmarks);
        storeBookmarks(bookmarks);
        bookmarks = getBookmarks();
    }

    /**
     * Returns a new array on each call, empty when storage has no data; its URLs stay relative,
     * unlike the getBookmarks cache.
     */
    private JSONArray getStoredBookmarks() {
        JSONArray bookmarks;
        byte[] data = Localstorage.get("http://localstorage/user/bookmarks");
        if(data == null || data.length == 0) {
            bookmarks = new JSONArray();
        } else {
            bookmarks = new JSONArray(new String(data));
        }

        return bookmarks;
    }

    private void storeBookmarks(JSONArray bookmarks) {
        Localstorage.put("http://localstorage/user/bookmarks", bookmarks.getBytes());
    }

    private void updateDeviceDataManager(JSONArray bookmarks) {
        if(sendToDeviceData) {
            byte[] arrayBytes = Localstorage.get("http://localstorage/user/bookmarks");
            // With no list passed, the stored bytes are parsed; missing storage and an empty list
            // both send a null "bookmarks" value rather than an empty array.
            if (bookmarks == null) {
                if (arrayBytes == null || arrayBytes.length <= 0) bookmarks = null;
                else bookmarks = new JSONArray(new String(arrayBytes));
            } else {
                if (bookmarks.length() == 0) {
                    bookmarks = null;
                }
            }
            DeviceDataManager.getInstance().send(new JSONObject("bookmarks", bookmarks));
        }
    }

    @NotificationMethod(messages = "bookmark.delete")
    public void deleteBookmark() {
        deleteBookmark(currentUrl, true, false);
    }

    /**
     * Deletes bookmark by url
     */
    public void deleteBookmark(String url, boolean rerender, boolean silent) {
        // Collects the removed entry for the JS callback and the notification; it stays empty when
        // no stored URL matches.
        JSONObject deleted = new JSONObject();

        // getStoredBookmarks returns a new JSONArray object, not the one cached by getBookmarks
        JSONArray storedBookmarks = getStoredBookmarks();
        // Stored URLs are resolved by getUrl before comparing, so both sides are full URLs,
        // whether the caller passes a relative or a resolved one.
        String urlToRemove = Utils.realUrl(url, bookmarksBaseUrl);
        for (JSONObject bookmarkJSON: storedBookmarks.toJSONList()){
            String bookmarkUrl = bookmarkJSON.getUrl("url", bookmarksBaseUrl);
            if(bookmarkUrl != null && bookmarkUrl.equals(urlToRemove)) {
                deleted.putAll(bookmarkJSON);
                // The payload's url is the stored relative URL, encoded, in place of the resolved
                // one.
                deleted.put("url", Utils.encode(bookmarkJSON.getString("url")));
                storedBookmarks.remove(bookmarkJSON);
                if(!silent && view != null && Utils.isUiThread()) {
                    view.getHtmlView().loadUrl(String.format("javascript:bookmark_deleted(%s)", deleted.toString()));
                }
                break;
            }
        }

        // Cached entries already hold resolved URLs, so a plain comparison finds the same entry in
        // the array currently published in the environment.
        JSONArray bookmarks = getBookmarks();
        for (JSONObject bookmarkJSON: bookmarks.toJSONList()) {
            String bookmarkUrl = bookmarkJSON.optString("url");
            if (bookmarkUrl.equals(urlToRemove)) {
                bookmarks.remove(bookmarkJSON);
                break;
            }
        }

        updateDeviceDataManager(storedBookmarks);
        // The cache is cleared before the write and before isBookmarked, so isBookmarked reloads
        // from the updated storage.
        this.bookmarks = null;
        Localstorage.put("http://localstorage/user/bookmarks", storedBookmarks.getBytes());
        Environment.env.put("is_bookmarked", isBookmarked());

        if (!silent) {
            NotificationCenter.postNotification("bookmark.deleted", deleted);
            String hudUrl = Utils.createActionUrl(
                    "hud",
                    "show",
                    new JSONObject(
                            "text", Config.getString(getAddress("lang.label.bookmark_deleted_message")),
                            "image", "delete_bookmark"
                    ));
            manager.handleUrl(hudUrl);
        }

        // Only the "bookmark.delete" notification path rerenders; toggle and the delete action
        // pass false.
        if (rerender)
            renderHtml();

        invalidateViewCaches();
        bookmarks = getBookmarks();
    }

    private boolean isBookmarked() {
        JSONArray b = getBookmarks();
        if (b == null)
            return false;

        // currentUrl is relative, so it is resolved to match the resolved URLs in the cache.
        String urlToCheck = Utils.realUrl(currentUrl, bookmarksBaseUrl);
        for (JSONObject bm: b.toJSONList()){
            String url = bm.optString("url", null);
            if(url != null && url.equals(urlToCheck)) {
                return true;
            }
        }

        return false;
    }

    @NotificationMethod(messages = {"app.launch", "app.launch_from_background"})
    public void convertBookmarks() {
        // Conversion runs at most once per project version, because the version is saved after a
        // conversion completes.
        if(getCurrentVersion().equals(Utils.getProjectVersion())) {
            return;
        }

        // With no conversion map configured, nothing is converted and the saved version is left
        // unchanged, so the check repeats on the next launch.
        String conversionMapUrl = (String)Config.opt(getAddress("conversion_map_url"));
        if(conversionMapUrl == null) {
            return;
        }

        CacheRequest request = new CacheRequest(conversionMapUrl, new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                // Conversion runs in the request callback, after the map has been fetched.
                convertBookmarks(response);
            }
        });

        WebCache.getInstance().get(request);
    }

    /**
     * The map's keys are "major.minor" versions, each mapping old stored URLs to new ones. Every
     * entry with a url gets the current version even when no mapping applies, and the saved
     * version is updated only after the list is stored.
     */
    private void convertBookmarks(CacheResponse response) {
        String currentVersion = Utils.getProjectVersion();
        JSONArray bookmarks = getStoredBookmarks();
        JSONObject map = response.getJSONResources();

        for(int i = 0; i < bookmarks.length(); i++) {
            JSONObject bookmark = bookmarks.getJSONObject(i);
            String url = bookmark.optString("url");
            if(url != null) {
                JSONObject conversions = getConversionMap(bookmark.optString("version", "0.0"), map);
                bookmark.put("version", currentVersion);
                if(conversions == null) {
                    continue;
                }

                String convertedUrl = conversions.optString(url, null);
                if(convertedUrl == null) {
                    continue;
                }

                bookmark.put("url", convertedUrl);
            }
        }

        storeBookmarks(bookmarks);
        saveCurrentVersion(currentVersion);
    }

    /**
     * Parses exactly two dot-separated integers; "1.2.3" or "1.x" throws IllegalStateException,
     * which propagates out of getConversionMap.
     */
    private class MajorMinor {
        private int major;
        private int minor;

        MajorMinor(String version) {
            String[] parts = version.split("\\.");
            if (parts.length != 2) {
                throw new IllegalStateException("Incorrect version: " + version);
            }
            try {
                major = Integer.parseInt(parts[0]);
                minor = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                throw new IllegalStateException("Incorrect version: " + version);
            }
        }

        boolean isGreater(MajorMinor other) {
            // Compares numerically part by part: 1.2 is greater than 0.31, and 0.31 is greater
            // than 0.4 because 31 > 4.
            return (major > other.major || (major == other.major && minor > other.minor));
        }

        boolean isEqual(MajorMinor other) {
            return (major == other.major && minor == other.minor);
        }
    }

    /**
     * Conversion version example: "0.31"
     * After parsing we have MajorMinor { major = 0, minor = 31 }.
     * Returns the map for the same version, or else for the smallest greater version.
     */
    private JSONObject getConversionMap(String conversion, JSONObject map) {
        MajorMinor ownVersion = new MajorMinor(conversion);
        String bestVersion = null;
        MajorMinor currentBestVersion = null;
        // Stops at an exact match and otherwise keeps the smallest greater key: for own "0.3" and
        // keys "0.2", "0.5" and "1.0", "0.5" is chosen, and with no equal or greater key the
        // result is null.
        for (String mapVersion : map.keySet()) {
            MajorMinor currentVersion = new MajorMinor(mapVersion);
            if (currentVersion.isEqual(ownVersion)) {
                bestVersion = mapVersion;
                break;
            }
            if (currentVersion.isGreater(ownVersion) && (currentBestVersion == null || currentBestVersion.isGreater(currentVersion))) {
                bestVersion = mapVersion;
                currentBestVersion = currentVersion;
            }
        }
        return bestVersion == null ? null : map.getJSONObject(bestVersion);
    }

    private String getCurrentVersion() {
        SharedPreferences prefs = prefs();
        return prefs.getString(PREFERENCES_KEY, "0.0");
    }

    private void saveCurrentVersion(String currentVersion) {
        SharedPreferences prefs = prefs();
        // apply writes the preference asynchronously.
        prefs.edit()
                .putString(PREFERENCES_KEY, currentVersion)
                .apply();
    }

    /**
     * @return Array of bookmarks JSONObject objects
     */
    private JSONArray getBookmarks() {
        // The cache is returned as is, including the merged data from renderHtml, until something
        // sets it to null.
        if (bookmarks != null) {
            return bookmarks;
        }

        byte[] data = Localstorage.get("http://localstorage/user/bookmarks");
        if(data != null && data.length > 0) {
            bookmarks = new JSONArray(new String(data));
            int bookmarksCount = bookmarks.length();
            for(int i = 0; i < bookmarksCount; i++) {
                JSONObject bookmark = bookmarks.getJSONObject(i);
                // Stored relative URLs are resolved in place, so all later comparisons against the
                // cache use full URLs.
                bookmark.put("url", Utils.realUrl(bookmark.optString("url", ""), bookmarksBaseUrl));
            }
        } else {
            bookmarks = new JSONArray();
        }

        // The "bookmarks" environment object is created once; each reload replaces only its
        // "list".
        JSONObject bookmarksEnv = Environment.env.optJSONObject("bookmarks");
        if(bookmarksEnv == null) {
            bookmarksEnv = new JSONObject();
            Environment.env.put("bookmarks", bookmarksEnv);
        }
        bookmarksEnv.put("list", bookmarks);

        return bookmarks;
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        // Only when a view existed are it and the cache dropped, so the next view starts from
        // storage.
        if (view != null) {
            view = null;
            bookmarks = null;
        }
    }

    /**
     * Hookup this view for display. Updates the current bookmarked state.
     */
    private void update(String sourceURL, JSONObject data) {
        // Example: with base B, sourceURL B + "a/x" becomes currentUrl "a/x".
        currentUrl = sourceURL.replace(bookmarksBaseUrl, "");
        Environment.env.put("is_bookmarked", isBookmarked());
        currentTitle = null;
        currentTitle = data.optString("bookmark_name", null);
        if (currentTitle == null)
            currentTitle = data.optString("title", null);
        if (currentTitle == null)
            currentTitle = defaultTitle;
    }

    @NotificationMethod(messages="bookmark.change_url")
    public void onChangeUrl(NotificationCenter.AppMessage appMessage) {
        // The message extra must carry a "meta" object, because update reads its titles without a
        // null check.
        String url = (String) appMessage.extra.get("bookmark_url");
        JSONObject meta = (JSONObject) appMessage.extra.get("meta");
        update(url, meta);
    }

    /**
     * Receives actions, forwarded from controller.
     * @param action action name
     * @param params extra data
     */
    @Override
    public void handleAction(String action, JSONObject params, Object tag, final NavigationManager.ActionRequestListener listener) {
        // Toggle uses the current page; add and delete take url and title from params, falling
        // back to the current page. Add passes all of params as data, so its extra keys are stored
        // with the bookmark. Other action names do nothing.
        switch (action) {
            case "toggle":
                if (isBookmarked()) {
                    deleteBookmark(currentUrl, false, false);
                } else {
                    addBookmark();
                }
                break;

            case "add": {
                String bmUrl = params.optString("url", currentUrl);
                String bmTitle = params.optString("title", currentTitle);
                addBookmark(bmUrl, bmTitle, params);
            }
            break;
            case "delete": {
                String bmUrl = params.optString("url", currentUrl);
                deleteBookmark(bmUrl, false, params.optBoolean("silent", false));
            }
            break;
        }
    }
}
