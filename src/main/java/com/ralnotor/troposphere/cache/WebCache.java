/*
 * Provides the app's HTTP response cache: response metadata is kept through WebCacheSQLiteHelper,
 * bodies through WebCacheData, and lookups can fall back to a bundled cache. Synchronous callers
 * use get, which picks a path in this order: special local URLs, offline handling, serving a fresh
 * entry, revalidating a stale one, and a full fetch. Redirect chains are followed hop by hop
 * through getRedirectedResponse, which recurses up to a fixed limit. Asynchronous callers go
 * through a Volley RequestQueue whose cache adapter reads and writes the same stores. A single
 * lazily built instance owns the helper, the queue, the stack and the cookie setup, while
 * USER_AGENT is shared static state.
 */
package com.ralnotor.troposphere.cache;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_CLIENT_TIMEOUT;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;
import static java.net.HttpURLConnection.HTTP_MOVED_PERM;
import static java.net.HttpURLConnection.HTTP_MOVED_TEMP;
import static java.net.HttpURLConnection.HTTP_MULT_CHOICE;
import static java.net.HttpURLConnection.HTTP_NOT_AUTHORITATIVE;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_NOT_MODIFIED;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_SEE_OTHER;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import androidx.collection.LruCache;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.bson.BSONParser;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.jsonmap.JSONObject;

/**
 * DefaultLocale is suppressed because toLowerCase() is called without a Locale in the URL and
 * header checks below.
 */
@SuppressLint({ "DefaultLocale" })
public class WebCache {

    // Connect timeout and read timeout in milliseconds, each set by the String overload of
    // openConnection; 10000 gives ten seconds for each.
    public static final int CONNECTION_TIMEOUT = 10000;
    // Fallback status for failures that match no more specific case, for example an unexpected
    // exception in get or a plain IOException in fetch.
    public static final int DEFAULT_RESPONSE_ERROR = 599;
    // The English locale keeps the day and month names in this HTTP-style date pattern independent
    // of the device locale.
    public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);

    // Not final so setUserAgent can replace it; both openConnection overloads read it on every
    // call, while the Volley stack only receives it in the constructor and in setUserAgent.
    private static String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/ERD62) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17 Troposphere/Troposphere/5 (8ba5ca34) grsf10/1.1.0 (173baf8c)";

    // Kept as a field so setUserAgent can push a new agent into Volley after construction.
    private HurlStack hurlStack;

    // The holder class is initialized on the first getInstance call, and the JVM runs that
    // initialization once, so the constructor's setup happens exactly once.
    private static final class InstanceHolder {
            public static final WebCache instance = new WebCache();
    }

    public static WebCache getInstance() {
            return InstanceHolder.instance;
    }

    // Only requestFinished must be implemented; the other callbacks default to doing nothing.
    public interface AsyncRequestListener {
            public void requestFinished(CacheResponse response);
            public default void processResponse(CacheResponse response) {};
            public default void requestFailed(CacheResponse response) {};
            public default void onCancel() {};
    }

    // Every method, including requestFinished, is a no-op here, so a subclass overrides only the
    // callbacks it needs.
    public static class AsyncRequestAdapter implements AsyncRequestListener {
            @Override public void requestFinished(CacheResponse response) {}
            @Override public void processResponse(CacheResponse response) {}
            @Override public void requestFailed(CacheResponse response) {}
            @Override public void onCancel() {}
    }

    // Adapts the SQLite metadata and WebCacheData bodies to Volley's Cache so queued requests
    // share entries with the synchronous get methods. Keys lose their fragment first, so "page#a"
    // and "page#b" map to one entry.
    private class VolleyProxyCache implements Cache {

            @Override
            public void initialize() {
            }

            @Override
            public void invalidate(String key, boolean fullExpire) {

            }

            @Override
            public void remove(String key) {
                key = Utils.removeFragment(key);
                helper.delete(key);
            }

            @Override
            public void clear() {
            }

            @Override
            public Entry get(String key) {
                key = Utils.removeFragment(key);
                Entry ret = new Entry();
                // No metadata means no entry; returning null makes Volley treat the key as a miss.
                WebCacheMetadata meta = helper.getMetadata(key);
                if (meta == null) {
                    return null;
                } else {
                    // The body comes through getData, so an empty stored body can still be filled
                    // from the bundle cache; validators, lifetime and headers are copied from the
                    // metadata.
                    ret.data = getData(meta);
                    ret.etag = meta.getHeader("etag");
                    ret.ttl = meta.getFreshnessLifetime();
                    ret.serverDate = meta.date;
                    ret.lastModified = meta.getHeader("last-modified");
                    ret.strictRevalidate = meta.isStrictRevalidate();
                    ret.responseHeaders = meta.parseHeaders();
                }
                return ret;
            }

            @Override
            public void put(String key, Entry entry, int responseCode) {
                key = Utils.removeFragment(key);
                byte[] data = entry.data;
                // Metadata is saved first with the body length, then the body; a null body records
                // length 0 and writes nothing to WebCacheData.
                helper.save(key, entry.responseHeaders,
                                responseCode, data == null ? 0 : data.length);
                if (data != null) {
                    WebCacheData.put(key, data);
                }
            }

    }

    // One cache instance is given to both the network and the queue, so both see the same store.
    private VolleyProxyCache volleyCache;

    private Network volleyNetwork;

    private RequestQueue mRequestQueue;

    private ImageLoader mImageLoader;

    // Builds the Volley stack and queue, the image loader and the process-wide cookie handling;
    // the order matters because each step uses objects made by the step before.
    private WebCache() {
            // helper is set by a field initializer, which Java runs before the constructor body,
            // so it is already non-null here even though it is declared further down.
            helper.init();

            // Turns off HTTP keep-alive for HttpURLConnection, so connections are not reused
            // between requests.
            System.setProperty("http.keepAlive", "false");
            hurlStack = new HurlStack();
            hurlStack.setUserAgent(USER_AGENT);
            volleyCache = new VolleyProxyCache();
            // BasicNetwork also receives the cache so it can consult the stored entries when it
            // runs a request.
            volleyNetwork = new BasicNetwork(hurlStack, volleyCache);
            // The queue starts at once; requests added through get(CacheRequest) are processed
            // from this point on.
            mRequestQueue = new RequestQueue(volleyCache, volleyNetwork);
            mRequestQueue.start();

            // Images travel through the same request queue, so they share its cache and network.
            mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
                    // With no sizeOf override the LruCache counts entries, so it holds at most 20
                    // bitmaps and evicts the least recently used.
                    private final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(20);

                    @Override
                    public Bitmap getBitmap(String url) {
                            return bitmapCache.get(url);
                    }

                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                            bitmapCache.put(url, bitmap);
                    }
            });

            CookieSyncManager.createInstance(BaseApp.getInstance()); // Initialize cookie manager.
            final CookieManager manager = CookieManager.getInstance();
            manager.setAcceptCookie(true);
            final PersistentCookieStore persistentStore = new PersistentCookieStore(BaseApp.getInstance(),
                            manager);
            // Installs a java.net CookieManager that accepts all cookies as the default handler,
            // backed by a PersistentCookieStore built on the WebView CookieManager, so
            // HttpURLConnection requests here use that store.
            java.net.CookieManager cookieManager = new java.net.CookieManager(persistentStore, CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(cookieManager);
    }

    private WebCacheSQLiteHelper helper = new WebCacheSQLiteHelper();

    // The exact header value "max-stale" returns the stored copy without any freshness, offline or
    // network check, and a missing entry gives NOT_FOUND; headers must be non-null, and any other
    // value goes to get(url).
    public CacheResponse get(String url, JSONObject headers) {
            if ("max-stale".equals(headers.optString("Cache-Control"))) {
                    String unfragmentedUrl = Utils.removeFragment(url);
                    WebCacheMetadata metadata = helper.getMetadata(unfragmentedUrl);
                    if (metadata == null) {
                            return CacheResponse.NOT_FOUND;
                    }
                    // The status is forced to 200 whatever was stored, and the response keeps the
                    // URL with its fragment.
                    return createCacheResponse(url, getData(metadata), HTTP_OK, metadata);
            }
            return get(url);
    }

    public CacheResponse get(String urlString) {
            return get(urlString, false);
    }

    // Synchronous lookup that never throws: every failure becomes a status code on the returned
    // CacheResponse. allow304 lets the caller accept a stale entry without contacting the server.
    public CacheResponse get(String urlString, boolean allow304) {
            String unfragmentedUrl = Utils.removeFragment(urlString);
            // Debug endpoint listing the cache metadata
            if (unfragmentedUrl.toLowerCase().startsWith(WebCacheSQLiteHelper.SEARCH_URL)) {
                    return helper.search(unfragmentedUrl);
            }
            // Local storage URLs are answered before the metadata lookup, so they never reach the
            // network.
            if (unfragmentedUrl.startsWith("http://localstorage")) {
                    return getFromLocalstorage(unfragmentedUrl);
            }

            WebCacheMetadata metadata = helper.getMetadata(unfragmentedUrl);

            // Offline, a non-strict entry is served even when stale; a strict or missing entry
            // gives 450 carrying any stored headers.
            if (!Environment.env.isInternetAvailable()) {
                    if (metadata != null && !metadata.isStrictRevalidate()) {
                            // A cached redirect is followed from the cache, starting the hop count
                            // at 1, with the requested URL used to resolve a relative location.
                            if (isRedirect(metadata.statusCode)) {
                                    String location = metadata.getHeader("location");
                                    return getRedirectedResponse(location, 1, urlString, urlString);
                            } else {
                                    return createCacheResponse(urlString, getData(metadata), HTTP_OK,
                                                    metadata);
                            }
                    }
                    return createCacheResponse(urlString, null, 450, metadata);
            }

            HttpURLConnection connection = null;
            try {
                    if (metadata != null) {
                            // A fresh entry, or any entry when allow304 is set, is served with its
                            // stored status, so a stored 203 stays 203.
                            if (allow304 || !isStale(metadata)) {
                                    if (isRedirect(metadata.statusCode)) {
                                            String location = metadata.getHeader("location");
                                            return getRedirectedResponse(location, 1, urlString, urlString);
                                    } else {
                                            return createCacheResponse(urlString, getData(metadata),
                                                            metadata.statusCode, metadata);
                                    }
                            }
                            // Stale entry: a conditional request is made, and the connection is
                            // held here so the finally block can close it.
                            connection = openConnection(unfragmentedUrl, metadata, null);
                            // Example: for a non-strict entry whose server now answers 404,
                            // validate returns 304 and the cached body is served as 200; for a
                            // strict entry the 404 passes on to fetch.
                            int responseCode = validate(connection, metadata);
                            if (responseCode == HTTP_NOT_MODIFIED) {
                                    byte[] data = getData(metadata);
                                    // The 304 response's headers refresh the metadata while the
                                    // stored body length is kept; a no-store response deletes the
                                    // entry instead.
                                    if (isCacheable(unfragmentedUrl, connection)) {
                                            helper.save(unfragmentedUrl, connection.getURL().toString(), responseCode,
                                                            connection.getHeaderFields(), data.length);
                                    }
                                    return createCacheResponse(urlString, data, HTTP_OK, metadata);
                            }
                            // A new redirect is followed; any other status such as 200 or 404 goes
                            // to fetch, which reuses this connection and reads its status again.
                            if (isRedirect(responseCode)) {
                                    String location = connection.getHeaderField("location");
                                    return getRedirectedResponse(location, 1, urlString, urlString);
                            }
                    }

                    // With no metadata the connection is still null, and fetch opens one without
                    // conditional headers or a Referer.
                    return fetch(unfragmentedUrl, connection, metadata, urlString, null, 0);
            } catch (Exception exc) {
                    // Any exception, including one from the helper or the data store, yields 599
                    // with no body and no cached fallback.
                    return new CacheResponse(urlString, null, DEFAULT_RESPONSE_ERROR);
            } finally {
                    if (connection != null) {
                            connection.disconnect();
                    }
            }
    }

    // Follow a redirect to the given location, using the cache where possible
    private CacheResponse getRedirectedResponse(String urlString, int redirectionCount, String baseUrl, String refererUrl) {
            WebCacheMetadata metadata;

            // A relative location is resolved against the URL that redirected to it.
            urlString = Utils.realUrl(urlString, refererUrl);
            // A location that cannot be resolved ends the chain with 404 reported for the
            // originally requested URL.
            if (urlString == null) {
                    return new CacheResponse(baseUrl, null, HTTP_NOT_FOUND);
            }
            // The count is 1 for the first hop and grows by one per further hop, so five redirect
            // targets are looked up and the sixth returns 500 without a request; a null location
            // is checked before this limit.
            if (redirectionCount == 6) { // give up after too many redirections
                    return new CacheResponse(baseUrl, null, HTTP_INTERNAL_ERROR);
            }
            // Unlike get, the target is looked up without removing a fragment.
            metadata = helper.getMetadata(urlString);

            // Offline handling matches get, except that a 450 here carries no stored headers.
            if (!Environment.env.isInternetAvailable()) {
                    if (metadata != null && !metadata.isStrictRevalidate()) {
                            if (isRedirect(metadata.statusCode)) {
                                    String location = metadata.getHeader("location");
                                    // Offline redirects count on too, so a cycle of cached
                                    // redirects is cut by the limit.
                                    return getRedirectedResponse(location, redirectionCount + 1, baseUrl, urlString);
                            } else {
                                    return createCacheResponse(baseUrl, getData(metadata), HTTP_OK,
                                                    metadata);
                            }
                    }
                    return createCacheResponse(baseUrl, null, 450, null);
            }

            HttpURLConnection connection = null;

            try {
                    if (metadata != null) {
                            // There is no allow304 on this path, so a stale hop is always
                            // revalidated while online.
                            if (!isStale(metadata)) {
                                    if (isRedirect(metadata.statusCode)) {
                                            String location = metadata.getHeader("location");
                                            return getRedirectedResponse(location, redirectionCount + 1, baseUrl, urlString);
                                    } else {
                                            return createCacheResponse(baseUrl, getData(metadata),
                                                            metadata.statusCode, metadata);
                                    }
                            }
                            // The conditional request to the target sends no Referer; only a fresh
                            // fetch below passes one.
                            connection = openConnection(urlString, metadata, null);
                            int responseCode = validate(connection, metadata);
                            if (responseCode == HTTP_NOT_MODIFIED) {
                                    byte[] data = getData(metadata);
                                    if (isCacheable(urlString, connection)) {
                                            helper.save(urlString, connection.getURL().toString(), responseCode,
                                                            connection.getHeaderFields(), data.length);
                                    }
                                    return createCacheResponse(baseUrl, data, HTTP_OK, metadata);
                            }
                            if (isRedirect(responseCode)) {
                                    String location = connection.getHeaderField("location");
                                    return getRedirectedResponse(location, redirectionCount + 1, baseUrl, urlString);
                            }
                    }
                    // baseUrl keys the final response to the URL first requested, and refererUrl
                    // becomes the Referer header if fetch opens a new connection.
                    return fetch(urlString, connection, metadata, baseUrl, refererUrl, redirectionCount);
            } catch (Exception exc) {
                    return new CacheResponse(baseUrl, null, DEFAULT_RESPONSE_ERROR);
            } finally {
                    if (connection != null) {
                            connection.disconnect();
                    }
            }
    }

    // Asynchronous variants wrap the arguments in a CacheRequest; params may be null.
    public CacheRequest get(String url, AsyncRequestListener listener) {
            return get(url, listener, null);
    }

    public CacheRequest get(String url, AsyncRequestListener listener, HashMap<String, Object> params) {
            return get(new CacheRequest(url, listener, params));
    }

    /**
        * Adds the request to the request queue unless it can be answered immediately on the UI thread.
        *
        * @return the given request
        */
    public CacheRequest get(CacheRequest request) {
            // A quick answer is only considered on the UI thread and for http or https URLs; every
            // other request is queued.
            if (Utils.isUiThread()) {
                    if (request.getUrl().matches("https?://.*")) {
                            if (canMakeQuickReturn(request)) {
                                    TropoLogger.d("profile", "quick return: %s", request.getUrl());
                                    return request;
                            }
                    }
            }
            TropoLogger.d("profile", "LONG request: %s", request.getUrl());
            // Queued requests run against the VolleyProxyCache and BasicNetwork built in the
            // constructor; the same request object is returned so the caller can track or cancel
            // it.
            mRequestQueue.add(request);
            return request;
    }

    private boolean canMakeQuickReturn(CacheRequest request) {
            return false;
    }

    private static HttpURLConnection openConnection(String urlString, WebCacheMetadata metadata, String referer) throws IOException {
            // The URL overload sets the agent, gzip and Accept headers; this overload adds
            // timeouts, cache and redirect settings, and validators.
            HttpURLConnection connection = openConnection(new URL(urlString));
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(CONNECTION_TIMEOUT);
            // HttpURLConnection's own response cache is bypassed so only this class's store
            // decides freshness.
            connection.setUseCaches(false);
            connection.addRequestProperty("User-Agent", USER_AGENT);
            connection.addRequestProperty("Accept-Encoding", "gzip");
            // Redirects are not followed automatically, so each hop's status and Location are seen
            // here, cached and counted by getRedirectedResponse.
            connection.setInstanceFollowRedirects(false);
            // Stored validators become conditional headers, letting a server that still has the
            // same resource answer 304.
            if (metadata != null) {
                    String lastModified = metadata.getHeader("last-modified");
                    if (lastModified != null) {
                            connection.addRequestProperty("If-Modified-Since", lastModified);
                    }
                    String eTag = metadata.getHeader("etag");
                    if (eTag != null) {
                            connection.addRequestProperty("If-None-Match", eTag);
                    }
            }
            if (referer != null) {
                    connection.addRequestProperty("Referer", referer);
            }
            return connection;
    }

    // Reads the status of a conditional request. Codes 200, 300, 301, 302, 303 and 304 return at
    // once in every mode. Any other status or any error reaches the last line, which returns it
    // only for strict entries and otherwise reports 304 so the cached copy is used; a 307 for a
    // non-strict entry therefore also becomes 304.
    private static int validate(HttpURLConnection connection, WebCacheMetadata metadata) {
            // The initial 450 is replaced either by the real status or by one of the catch
            // branches.
            int responseCode = 450;
            try {
                    responseCode = connection.getResponseCode();

                    if (responseCode == HTTP_NOT_MODIFIED || responseCode == HTTP_OK
                                    || responseCode == HTTP_MULT_CHOICE || responseCode == HTTP_MOVED_PERM
                                    || responseCode == HTTP_MOVED_TEMP || responseCode == HTTP_SEE_OTHER) {
                            return responseCode;
                    }
            } catch (ProtocolException e) {
                    responseCode = HTTP_INTERNAL_ERROR;
            } catch (UnknownHostException e) {
                    // Host, socket and timeout failures report 450 when the device is offline and
                    // a specific error code when it is online. UnknownHostException and
                    // SocketTimeoutException are subclasses of IOException, so their catches must
                    // come before the IOException catch.
                    responseCode = Utils.isInternetAvailable() ? HTTP_BAD_REQUEST : 450;
            } catch (SocketException e) {
                    responseCode = Utils.isInternetAvailable() ? DEFAULT_RESPONSE_ERROR : 450;
            } catch (SocketTimeoutException e) {
                    responseCode = Utils.isInternetAvailable() ? HTTP_CLIENT_TIMEOUT : 450;
            } catch (IOException e) {
                    responseCode = DEFAULT_RESPONSE_ERROR;
            }

            // Without strict revalidation the cached copy is treated as not modified
            return metadata.isStrictRevalidate() ? responseCode : HTTP_NOT_MODIFIED;
    }

    // Date and lifetime are compared in seconds. Example: date 1000 and lifetime 60 is fresh at
    // second 1059 (59 < 60) and stale from second 1060.
    private static boolean isStale(WebCacheMetadata metadata) {
            boolean stale = true;
            // A lifetime of zero or less leaves the entry stale, so while online it is always
            // revalidated.
            if (metadata.freshnessLifetime > 0) {
                    stale = System.currentTimeMillis() / 1000 - metadata.date >= metadata.freshnessLifetime;
            }
            return stale;
    }

    // Header keys are matched exactly as written, so a map holding "cache-control" in lowercase is
    // not seen. The no-store test ignores case, but the max-age test does not. Example: a 200
    // carrying only "Etag" is cacheable; a 404 is not; a null map is not.
    public static boolean isCacheable(int responseCode, Map<String, String> head) {
            if (head == null) {
                    return false;
            }

            String cacheControl = head.get("Cache-Control");
            if (cacheControl != null && cacheControl.toLowerCase().contains("no-store")) {
                    return false;
            }

            if (responseCode == HTTP_OK || responseCode == HTTP_NOT_AUTHORITATIVE
                            || isRedirect(responseCode)) {
                    return (cacheControl != null && cacheControl.contains("max-age"))
                                    || head.get("Expires") != null || head.get("Last-Modified") != null
                                    || head.get("Etag") != null;
            }
            return false;
    }

    // Same rules read from a live connection, with two differences: a no-store response also
    // deletes any stored entry, and a failure to read the status means not cacheable.
    private boolean isCacheable(String urlString, HttpURLConnection connection) {
            final String NO_STORE = "no-store";
            String cacheControl = connection.getHeaderField("cache-control");
            if (cacheControl != null && cacheControl.toLowerCase().contains(NO_STORE)) {
                    delete(urlString);
                    return false;
            }
            int responseCode;
            try {
                    responseCode = connection.getResponseCode();
            } catch (IOException e) {
                    return false;
            }
            if (responseCode == HTTP_OK || responseCode == HTTP_NOT_AUTHORITATIVE
                            || isRedirect(responseCode)) {
                    return (cacheControl != null && cacheControl.contains("max-age"))
                                    || connection.getHeaderField("Expires") != null
                                    || connection.getHeaderField("Last-Modified") != null
                                    || connection.getHeaderField("Etag") != null;
            }
            return false;
    }

    private static byte[] getData(WebCacheMetadata metadata) {
            if (metadata == null) {
                    return null;
            }
            // The data store is keyed by the metadata's URL; the flag tells it whether the body is
            // kept in a file.
            byte[] data = WebCacheData.get(metadata.url, metadata.isDataInFile());
            // check bundle cache
            if (data == null || data.length == 0) {
                    // A null or empty body falls back to the bundle cache, which may also have
                    // nothing.
                    data = BundleCache.getInstance().getData(metadata.url);
            }
            return data;
    }

    // Fetch response from server by URL
    private CacheResponse fetch(String urlString, HttpURLConnection connection,
                    WebCacheMetadata metadata, String baseUrl, String refererUrl, int redirectionCount) {

            // 599 stays in place if a failure happens before any status is read.
            int responseCode = DEFAULT_RESPONSE_ERROR;
            // Missing metadata counts as strict, so a failed first fetch returns the error code
            // rather than a fake 200.
            boolean strictRevalidate = metadata == null || metadata.isStrictRevalidate();
            byte[] data = null;
            try {
                    // The connection is null only when no validated connection was passed in;
                    // otherwise its status has already been read by validate.
                    if (connection == null) {
                            connection = openConnection(urlString, metadata, refererUrl);
                    }
                    responseCode = connection.getResponseCode();
                    if (!isRedirect(responseCode)) {
                            // A body is read only for 200, 203 and 500; other codes skip reading
                            // and fall to the checks below.
                            if (responseCode == HTTP_OK || responseCode == HTTP_NOT_AUTHORITATIVE || responseCode == HTTP_INTERNAL_ERROR) {
                                    InputStream is = null;
                                    ByteArrayOutputStream os = null;
                                    try {
                                            is = connection.getInputStream();
                                            String encoding = connection.getContentEncoding();
                                            // The body is unzipped only when the server reports
                                            // gzip; any other encoding is kept as received.
                                            if (encoding != null && encoding.equals("gzip")) {
                                                    is = new GZIPInputStream(is);
                                            }
                                            os = new ByteArrayOutputStream();

                                            // The body is copied in 4096-byte chunks until read
                                            // returns -1.
                                            byte[] buf = new byte[4096];
                                            while (true) {
                                                    int count = is.read(buf);
                                                    if (count == -1) {
                                                            break;
                                                    }
                                                    os.write(buf, 0, count);
                                            }
                                            data = os.toByteArray();
                                            // Only a cacheable response is stored, but the body is
                                            // returned either way.
                                            if (isCacheable(urlString, connection)) {
                                                    helper.save(urlString, connection.getURL().toString(),
                                                                    responseCode, connection.getHeaderFields(), data.length);
                                                    WebCacheData.put(urlString, data);
                                            }
                                    } finally {
                                            if (is != null) {
                                                    is.close();
                                            }
                                            if (os != null) {
                                                    os.close();
                                            }
                                    }
                                    // The response is keyed by baseUrl, while its location records
                                    // the URL that was actually fetched.
                                    CacheResponse cacheResponse = new CacheResponse(baseUrl, data, responseCode);
                                    cacheResponse.setLocation(connection.getURL().toString());
                                    cacheResponse.setContentType(connection.getContentType());
                                    return cacheResponse;
                            } else if (!strictRevalidate && responseCode >= 500 && responseCode < 600) {
                                    // Server error: serve the cached copy instead
                                    CacheResponse cacheResponse = new CacheResponse(baseUrl, getData(metadata), HTTP_OK);
                                    cacheResponse.setLocation(connection.getURL().toString());
                                    cacheResponse.setContentType(connection.getContentType());
                                    return cacheResponse;
                            }
                    } else {
                            // A redirect's metadata is saved with body length 0 before the next
                            // hop, so later lookups can follow it from the cache.
                            String location = connection.getHeaderField("location");
                            if (isCacheable(urlString, connection)) {
                                    helper.save(urlString, connection.getURL().toString(), responseCode,
                                                    connection.getHeaderFields(), 0);
                            }

                            return getRedirectedResponse(location, redirectionCount + 1, baseUrl, urlString);
                    }
            } catch (MalformedURLException e) {
                    responseCode = HTTP_BAD_REQUEST;
            } catch (UnknownHostException e) {
                    responseCode = Utils.isInternetAvailable() ? HTTP_BAD_REQUEST : 450;
            } catch (ProtocolException e) {
                    responseCode = HTTP_INTERNAL_ERROR;
            } catch (ConnectException e) {
                    // ConnectException is a subclass of SocketException, so this earlier catch
                    // handles refused connections and always gives 450, whether online or not.
                    responseCode = 450;
            } catch (SocketException e) {
                    // When online, a SocketException keeps whatever code was already read, or 599
                    // if none was read.
                    if (!Utils.isInternetAvailable()) {
                            responseCode = 450;
                    }
            } catch (SocketTimeoutException e) {
                    responseCode = Utils.isInternetAvailable() ? HTTP_CLIENT_TIMEOUT : 450;
            } catch (IOException e) {
                    responseCode = DEFAULT_RESPONSE_ERROR;
            } finally {
                    if (connection != null) {
                            connection.disconnect();
                    }
            }
            // Example: a timeout while online sets 408; a strict or new entry returns 408 with no
            // body, while a non-strict entry returns its cached body as 200.
            if (strictRevalidate) {
                    return createCacheResponse(baseUrl, null, responseCode, metadata);
            }
            // Not strictly revalidated: fall back to the cached copy
            return createCacheResponse(baseUrl, getData(metadata), HTTP_OK, metadata);
    }

    // Attaches the stored headers when metadata exists, so even an error response can expose them.
    private static CacheResponse createCacheResponse(String url, byte[] data, int responseCode, WebCacheMetadata metadata) {
            CacheResponse response = new CacheResponse(url, data, responseCode);
            if (metadata != null) {
                    response.setResponseHeaders(metadata.parseHeaders());
            }
            return response;
    }

    // Maps an exception to the same kind of status codes used above, with 599 for anything
    // unlisted. SocketTimeoutException is not a SocketException, so its own branch is reached, and
    // it gives 408 whether online or not.
    public int getErrorCode(Throwable exc) {
            int errorCode = DEFAULT_RESPONSE_ERROR;
            if (exc instanceof MalformedURLException) {
                    errorCode = 450;
            } else if (exc instanceof ProtocolException) {
                    errorCode = HTTP_INTERNAL_ERROR;
            } else if (exc instanceof UnknownHostException) {
                    errorCode = Utils.isInternetAvailable() ? HTTP_BAD_REQUEST : 450;
            } else if (exc instanceof SocketException) {
                    errorCode = Utils.isInternetAvailable() ? DEFAULT_RESPONSE_ERROR : 450;
            } else if (exc instanceof SocketTimeoutException) {
                    errorCode = HTTP_CLIENT_TIMEOUT;
            } else if (exc instanceof FileNotFoundException) {
                    errorCode = HTTP_NOT_FOUND;
            }
            return errorCode;
    }

    // Public base setup with agent, gzip and Accept headers only; no timeouts are set here.
    public static HttpURLConnection openConnection(URL url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.addRequestProperty("User-Agent", USER_AGENT);
            connection.addRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("Accept", "*/*");
            return connection;
    }

    /**
        * Stops on-going requests of a given type
        *
        * @param tag
        *                the tag to be cancelled; if null, nothing is cancelled
        *
        * @return Returns true, if a request was canceled; false otherwise
        */
    public boolean cancelAll(Object tag) {
            // A null tag returns false without touching the queue.
            if (tag != null && mRequestQueue.cancelAll(tag)) {
                    return true;
            }
            return false;
    }

    public boolean hasUnfinishedRequests(String url) {
            return mRequestQueue.hasUnfinishedRequests(url);
    }

    private static CacheResponse getFromLocalstorage(String urlString) {
            byte[] data = Localstorage.get(urlString);
            // An empty stored value counts as missing and gives 404.
            if (data != null && data.length != 0) {
                    return new CacheResponse(urlString, data, HTTP_OK);
            }
            return new CacheResponse(urlString, null, HTTP_NOT_FOUND);
    }

    public WebCacheSQLiteHelper getHelper() {
            return helper;
    }

    // Synchronized on the instance. Local storage URLs only touch Localstorage; other keys delete
    // metadata, then the body, and are used as given without removing a fragment.
    public synchronized void delete(String urlString) {
            if (urlString.startsWith("http://localstorage")) {
                    Localstorage.remove(urlString);
                    return;
            }
            helper.delete(urlString);
            WebCacheData.delete(urlString);
    }

    // A null argument keeps the current agent but still pushes it to the Volley stack; calling
    // this method creates the instance if it does not exist yet.
    public static void setUserAgent(String customUserAgent) {
            if (customUserAgent != null) {
                    // The fixed suffix is appended to the caller's string.
                    USER_AGENT = customUserAgent + " Troposphere/Troposphere/5 (8ba5ca34) grsf10/1.1.0 (173baf8c)";
            }
            getInstance().hurlStack.setUserAgent(USER_AGENT);
    }

    public synchronized void setVersion(String dbName, int ver) {
            helper.setDBVersion(dbName, ver);
    }

    public int getVersionOfDatabase(String dbName) {
            int version = helper.getDBVersion(dbName);
            // A stored version of 0 is read as none stored, so the bundle cache is asked instead.
            if (version == 0) { // check in bundle cache
                    version = BundleCache.getVersionOfDatabase(dbName);

            }
            return version;
    }

    // Stores a cache entry from a BSON record; missing headers delete the entry
    public void updateWithBSON(BSONParser.BSON response) {
            String url = response.url;
            byte[] data = response.value;
            String responseHeaders = response.headers;
            int responseCode = response.statusCode;
            if (responseHeaders == null) {
                    delete(url);
                    return;
            }
            // The body is written before the metadata; a null body writes no data and records
            // length 0.
            if (data != null) {
                    WebCacheData.put(url, data);
            }
            helper.save(url, responseHeaders, responseCode, data == null ? 0 : data.length);
    }

    public static ImageLoader getImageLoader() {
            return getInstance().mImageLoader;
    }

    // 307 is written as a literal because HttpURLConnection defines no constant for it.
    public static boolean isRedirect(int code) {
            return code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                            || code == HttpURLConnection.HTTP_SEE_OTHER
                            || code == 307;
    }
}
