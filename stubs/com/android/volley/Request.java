// Stand-in for Volley as this app knows it (the served volley 1.2.1 lacks these members): one request: its method, URL, headers and body, the result's
// parsing and delivery, its tag and its cancelling. getUrl stays the URL asked for; redirects
// move getLocationUrl.
package com.android.volley;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Request<T> {
    public interface Method {
        int GET = 0;
        int POST = 1;
        int PUT = 2;
        int DELETE = 3;
    }

    private final int method;
    private final String url;
    private String locationUrl;
    private final Response.ErrorListener errorListener;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private Object tag;
    private volatile boolean canceled;
    private Cache.Entry cacheEntry;

    public Request(int method, String url, Response.ErrorListener errorListener) {
        this.method = method;
        this.url = url;
        this.errorListener = errorListener;
    }

    public int getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    /** The URL last fetched: the one asked for, or where redirects led. */
    public String getLocationUrl() {
        return locationUrl == null ? url : locationUrl;
    }

    public void setRedirectUrl(String location) {
        locationUrl = location;
    }

    public Object getTag() {
        return tag;
    }

    public Request<?> setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void addRequestHeader(String name, String value) {
        headers.put(name, value);
    }

    public String getRequestHeader(String name) {
        return headers.get(name);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public boolean hasBody() {
        return false;
    }

    public void writeBody(OutputStream out) throws IOException {
    }

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    public Cache.Entry getCacheEntry() {
        return cacheEntry;
    }

    public void setCacheEntry(Cache.Entry entry) {
        cacheEntry = entry;
    }

    public abstract Response<T> parseNetworkResponse(NetworkResponse response);

    public abstract void deliverResponse(T response);

    public void deliverError(VolleyError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }
}
