package com.ralnotor.troposphere.cache;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ralnotor.troposphere.cache.WebCache.AsyncRequestListener;
import com.ralnotor.troposphere.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import org.jsonmap.JSONObject;

/** implementation of {@link Request} for {@link WebCache} */
public class CacheRequest extends Request<CacheResponse> {
    private AsyncRequestListener mListener;
    private boolean mAllow304;
    private HashMap<String, Object> mParams;

    /** HTTP body content type */
    private String mBodyContentType;

    /** body of the request, or null if request hasn't body **/
    private byte[] mBody;
    
    /** Create, init and return new instance of CacheRequest
     * @param finalUrl target URL (it does not change after redirects)
     * @param listener object to notify when response is ready
     * @param params parameters of the request. Usually, it's JSONObject instance
     */
    public CacheRequest(String finalUrl, AsyncRequestListener listener, HashMap<String, Object> params) {
        this(finalUrl, listener, Method.GET);
        mParams = params;
    }

    /** Create, init and return new instance of CacheRequest
     * @param url target URL (it does not change after redirects)
     * @param listener object to notify when response is ready
     */
    public CacheRequest(String url, AsyncRequestListener listener) {
        this(url, listener, Method.GET);
    }
    
    /** Create, init and return new instance of CacheRequest
     * @param finalUrl target URL (it does not change after redirects)
     * @param listener object to notify when response is ready
     * @param method HTTP method 
     */
    public CacheRequest(String finalUrl, AsyncRequestListener listener, int method) {
        super(method, finalUrl, createErrorListener(listener, finalUrl));
        mListener = listener;
        
    }

    /** Create, init and return new instance of CacheRequest
     * @param finalUrl target URL (it does not change after redirects)
     * @param listener object to notify when response is ready
     * @param method HTTP method
     * @param body message body of the request. if method is "GET", this must be null
     */
    public CacheRequest(String finalUrl, AsyncRequestListener listener, int method, byte[] body) {
        super(method, finalUrl, createErrorListener(listener, finalUrl));
        mBody = body;
        mListener = listener;
    }

    /** Create, init and return new instance of CacheRequest with "POST" method
     * @param finalUrl target URL (it does not change after redirects)
     * @param listener object to notify when response is ready
     * @param body message body of the request. 
     */
    public CacheRequest(String finalUrl, AsyncRequestListener listener, byte[] body) {
        this(finalUrl, listener, body, null);
    }

    /** Create, init and return new instance of CacheRequest with "POST" method
     * @param finalUrl target URL (it does not change after redirects)
     * @param listener object to notify when response is ready
     * @param body message body of the request
     * @param contentType content type of the body
     */
    public CacheRequest(String finalUrl, AsyncRequestListener listener, byte[] body, String contentType) {
        this(finalUrl, listener, Method.POST, body, contentType);
    }

    
    /** Create, init and return new instance of CacheRequest with the given method
     * @param url target URL (it does not change after redirects)
     * @param listener object to notify when response is ready
     * @param method HTTP method
     * @param body message body of the request. if method is "GET", this must be null
     * @param contentType content type of the body
     */
    public CacheRequest(String url, AsyncRequestListener listener, int method, byte[] body, String contentType) {
        super(method, url, createErrorListener(listener, url));
        mBodyContentType = contentType;
        mBody = body;
        mListener = listener;
    }

    /**
     * Maps a Volley error to a status code for the listener. A server reply keeps its own code.
     * With no reply, a connection error or no connectivity gives 450, a timeout gives 408, and
     * anything else gives 599.
     */
    private static Response.ErrorListener createErrorListener(final AsyncRequestListener listener, final String finalUrl) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                int code = WebCache.DEFAULT_RESPONSE_ERROR;
                if (error.networkResponse != null) {
                    code = error.networkResponse.statusCode;
                }
                else if (error instanceof NoConnectionError || !Utils.isInternetAvailable()) {
                    code = 450;
                }
                else if (error instanceof TimeoutError) code = 408;

                // The error body is passed along only when the server actually replied.
                byte[] d = error.networkResponse == null ? null : error.networkResponse.data;
                listener.requestFailed(new CacheResponse(finalUrl, d, code));
            }
        };        
    }
    
    /** {@inheritDoc} */
    @Override
    public void writeBody(OutputStream out) throws IOException {
        // Requires mBody to be non-null; hasBody() reports whether there is a body to write.
        out.write(mBody);
    }
    
    /** {@inheritDoc} */
    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);
    }

    
    /** {@inheritDoc} */
    @Override
    public Response<CacheResponse> parseNetworkResponse(NetworkResponse response) {
        // A 304 reply carries no body, so the data from the existing cache entry is used instead.
        byte[] data = response.data == null ? getCacheEntry().data : response.data;
        CacheResponse cacheResponse = new CacheResponse(getUrl(), data, response.statusCode); 
        
        // "response_param" is the same key as CacheResponse.RESPONSE_PARAM.
        if (mParams != null && mParams.containsKey("response_param")) {
            cacheResponse.setParameter(mParams.get("response_param"));
        }
        // The old entry is passed only for a 304, so its stored headers are merged with the fresh
        // ones.
        Cache.Entry oldEntry = response.statusCode == 304 ? getCacheEntry() : null;
        Cache.Entry newEntry = HttpHeaderParser.parseCacheHeaders(response, oldEntry);
        
        // Runs before the headers and location are set, so it sees the response with only its URL,
        // data and status.
        Utils.processResponse(cacheResponse, mParams, response.getHeader("Content-Type"));
        
        
        cacheResponse.setResponseHeaders(newEntry != null ? newEntry.responseHeaders : response.headers);
        cacheResponse.setLocation(getLocationUrl());
        
        // The caller sees 304 only when the response was not modified and either the cache entry
        // or this request allows 304. Otherwise a 304 is reported as 200, with the cached data
        // filled in above.
        if ((response.statusCode == 200 || response.statusCode == 304) && response.notModified
                && newEntry != null && (newEntry.allow304 || mAllow304)) {
            cacheResponse.setStatusCode(304);
        }
        else if (response.statusCode == 304) cacheResponse.setStatusCode(200);
        
        // Called on Volley's worker thread during parsing. requestFinished is called later, from
        // deliverResponse.
        mListener.processResponse(cacheResponse);

        
        int code = response.statusCode;
        // A 304 backed by a cache entry counts as 200 when deciding whether the entry may be
        // stored.
        if (code == 304 && oldEntry != null) code = 200;
        
        return Response.success(cacheResponse, WebCache.isCacheable(code, response.headers) ? newEntry : null);
    }

    /** {@inheritDoc} */
    @Override
    public void deliverResponse(CacheResponse response) {
        // Volley calls this on its delivery thread, which is the main thread by default.
        mListener.requestFinished(response);
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean hasBody() {
        return mBody != null;
    }

    /** {@inheritDoc}
     * It does not return default value of volley library, it returns "request-header.Content-Type" instead.
     */
    @Override
    public String getBodyContentType() {
        // Order of precedence: the explicit content type, then the request's Content-Type header,
        // then Volley's default. Only the first two are cached in the field.
        if (mBodyContentType == null) {
            mBodyContentType = getRequestHeader("Content-Type");
            if (mBodyContentType == null) return super.getBodyContentType();
        }
        return mBodyContentType;
    }

    /**
     * @param url target URL (it does not change after redirects)
     * @param listener object to notify when response is ready
     * @param method HTTP method
     * @param body message body of the request. if method is "GET", this must be null
     * @param headers request headers
     * @return Request that can be submitted to WebCache
     */
    public static CacheRequest createRequest(String url, WebCache.AsyncRequestListener listener, String method, String body, HashMap<String, ?> headers) {
        int m = convertMethodToVolleyType(method);
        // The string body is encoded with the platform default charset.
        CacheRequest request = new CacheRequest(url, listener, m, body == null ? null : body.getBytes());

        if (headers != null) {
            for (String key : headers.keySet()) {
                Object h = headers.get(key);
                if (h == null) continue;
                request.addRequestHeader(key, h.toString());
            }
        }
        return request;
    }
    
    /**
     * @param method string value of method's REST name
     * @return converted REST method into volley request method
     */
    public static int convertMethodToVolleyType(String method) {
        // A null or unrecognised method, such as "delete", falls back to GET.
        if (method == null) return Method.GET;
        switch (method.toLowerCase()) {
        case "get": return Method.GET;
        case "post": return Method.POST;
        case "put": return Method.PUT;
        default:
            return Method.GET;
        }
        
    }

    /**
     * Set new body of the request. It supports chain calls.
     * @param body new request body
     * @return current request
     */
    public CacheRequest setBody(byte[] body) {
        mBody = body;
        return this;
    }

    /**
     * Set body content type of the request. It supports chain calls.
     * @param contentType new body content type of the request
     * @return current request
     */
    public CacheRequest setBodyContentType(String contentType) {
        mBodyContentType = contentType;
        return this;
    }
    
    /** Cancels the request. */
    @Override
    public void cancel() {
        super.cancel();
        // The listener is told of the cancel right after Volley marks the request cancelled.
        mListener.onCancel();
    }
    
    /**
     * @return body of the request
     */
    public byte[] getBody() {
        return mBody;
    }

    
    /**
     * Allows/forbids 304 status code for the request.
     * @param allow304 master parameter that allow or forbid 304 status code
     */
    public void setAllow304(boolean allow304) {
        mAllow304 = allow304;
    }
    
    /**
     * @return listener of the request
     */
    public AsyncRequestListener getListener() {
        return mListener;
    }
    
    
    /** execute async request. to get CacheResponse use {@link CacheRequest#getListener} */
    public void get() {
        WebCache.getInstance().get(this);
    }
    
    /** execute async request
     * @return the request instance
     * */
    public CacheRequest execute() {
        return WebCache.getInstance().get(this);
    }
    
    /** set parameters that binds to CacheResponse. Parameters usually are JSONObject instance
     * @param params parameters that will bind to new response
     */
    public void setParameters(Object... params) {
        // Replaces any parameter map passed to the constructor.
        mParams = new JSONObject(params);
    }

    /**
     * @param location new "Location" header value. If the location is relative, redirect URL will be merged with the whole URL
     * @see com.android.volley.Request#setRedirectUrl
     */
    @Override
    public void setRedirectUrl(String location) {
        // A relative Location header is resolved against the current request URL before Volley
        // follows it.
        super.setRedirectUrl(Utils.realUrl(location, getUrl()));
    }

    /**
     * @return parameters that are set by {@link CacheRequest#setParameters}
     */
    public HashMap<String, Object> getRequestParams() {
        return mParams;
    }
}
