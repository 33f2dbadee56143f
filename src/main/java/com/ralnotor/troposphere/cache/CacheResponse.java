package com.ralnotor.troposphere.cache;

import com.ralnotor.troposphere.cache.WebCache.AsyncRequestListener;
import com.ralnotor.troposphere.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsonmap.JSONObject;

/** response of {@link CacheRequest} */
public class CacheResponse {
    /** key in the request for response parameters. */
    public static final String RESPONSE_PARAM = "response_param";

    /** "404 Not Found" response */
    public static final CacheResponse NOT_FOUND = new CacheResponse(404);
    /** "409 Conflict" response */
    public static final CacheResponse CONFLICT = new CacheResponse(409);
    /** "403 Forbidden" response */
    public static final CacheResponse FORBIDDEN = new CacheResponse(403);
    /** "400 Bad request" response */
    public static final CacheResponse BAD_REQUEST = new CacheResponse(400);
    /** "401 Unauthorized" response */
    public static final CacheResponse UNAUTHORIZED = new CacheResponse(401);
    /** "200 OK" response */
    public static final CacheResponse OK = new CacheResponse(200);

    /** body of the response */
    private byte[] data;

    /**
     * Null means the headers are not loaded yet; prepareHeaders fills them in lazily.
     */
    private Map<String, String> mResponseHeaders = null;

    /** resource location URL */
    private String location;

    /** URL of the request */
    private String url;

    /** HTTP status code */
    private int statusCode;

    /** content type of the response */
    private String contentType;

    /** body of the response as string */
    private String stringValue;

    /** body of the response as text resources */
    private JSONObject resources;

    /** metadata of the response. Usually from body of response */
    private JSONObject metadata;
    private long expirationDate;

    /** Object value bound to the response */
    public Object value;
    
    /** State object bound to the response */
    public JSONObject state;
    
    /**
     * Object value that binds to CacheResponse from the request features
     */
    private Object parameter;

    /** True on 4xx and 5xx HTTP status code */
    public boolean isError;

    /** Create a new instance of CacheResponse.
     * @param url URL
     * @param data body of response
     * @param statusCode HTTP status code
     */
    public CacheResponse(String url, byte[] data, int statusCode) {
        this.url = url;
        this.statusCode = statusCode;
        this.data = data;
        // Any 4xx or 5xx status marks the response as an error; setStatusCode keeps this flag in
        // step.
        this.isError = statusCode >= 400;
    }

    /** Create a new instance of CacheResponse with content type.
     * @param url URL
     * @param data body of response
     * @param statusCode HTTP status code
     * @param contentType content type of the response
     */
    public CacheResponse(String url, byte[] data, int statusCode, String contentType) {
        this.url = url;
        this.statusCode = statusCode;
        this.data = data;
        setContentType(contentType);
        this.isError = statusCode >= 400;
    }

    /** Create a new instance of CacheResponse without body and URL
     * @param statusCode HTTP status code
     */
    public CacheResponse(int statusCode) {
        this(null, null, statusCode);
    }

    /**
     * @return HTTP status code
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Set new HTTP status code.
     * @param statusCode new HTTP status code
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        this.isError = statusCode >= 400;
    }

    /**
     * @return response body
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Set new body of the response
     * @param data new body of the response
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * @return URL of the request
     */
    public String getURL() {
        return url;
    }

    /**
     * Set new URL of the request
     * @param url URL of the request
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return metadata of the response. If metadata is undefined, method will return empty JSONObject,
     *  so it can't return null.
     */
    public JSONObject getMetadata() {
        // Looks for metadata in this order. First the "metadata" key of the parsed resources.
        // Then, for HTML, the troposphere meta tag. Then, for JSON, the "meta" object of the body.
        // The result is cached.
        if (metadata == null) {
            if (resources != null) metadata = resources.optJSONObject("metadata");
            if (metadata != null) return metadata;
            if (data != null) {
                String data = null;
                try {
                    data = getStringValue();
                }
                catch (Exception e) {}

                if (data != null) {
                    String ct = getContentType();
                    // Matches types such as text/html, application/xhtml or image/svg+xml,
                    // including any trailing parameters.
                    if (ct.matches("^.*/(x?html\\b.*|.*\\+x?html\\b.*)$")) {
                        String metaStr = "<meta name='troposphere' value='";
                        int start = data.indexOf(metaStr);

                        if (start >= 0) {
                            start += metaStr.length();
                            // The value ends at the next single quote, so the metadata JSON must
                            // not contain one. A tag with no end or bad JSON gives no metadata.
                            int end = data.indexOf('\'', start + 1);
                            try {
                                data = data.substring(start, end);
                                metadata = new JSONObject(data);
                            }
                            catch (Exception e) {}
                        }
                    }
                    else if (ct.matches("^.*/(json\\b.*|.*\\+json\\b.*)$")) {
                        try {
                            metadata = getJSONResources().getJSONObject("meta");
                        }
                        catch (Exception e) {
                            
                        }
                    }
                }
            }
        }
        // Falls back to an empty object, so callers never get null and edits made with
        // setErrorStatusCode are kept.
        if (metadata == null) metadata = new JSONObject();
        return metadata;
    }

    /**
     * @return metadata of the response. If metadata is undefined, method will return null.
     */
    public HashMap<String, Object> optMetadata() {
        return metadata;
    }

    /**
     * @return content type of the response. If content type isn't defined, method will return empty string, so it can't return null.
     */
    public String getContentType() {
        // Content type is derived from the headers once. The empty string records "none" so the
        // lookup is not repeated.
        if (contentType == null) {
            setContentType(getHeader("content-type"));
            if (contentType == null) contentType = "";
        }
        return contentType;
    }

    /**
     * Return header value of HTTP response that have name header name
     * @param name header name
     * @return if response have such header name, this method return its value otherwise return null.
     */
    public String getHeader(String name) {
        prepareHeaders();
        // Header names are compared case-insensitively, with a linear scan over all keys.
        String nameLowercase = name.toLowerCase();
        for (String key : mResponseHeaders.keySet()) {
            if (nameLowercase.equals(key.toLowerCase())) {
                return mResponseHeaders.get(key);
            }
        }
        return null;
    }
    
    /**
     * Return whole HTTP headers of the response
     * @return whole HTTP headers of the response
     */
    public Map<String, String> getResponseHeaders() {
        prepareHeaders();
        return mResponseHeaders;
    }

    private void prepareHeaders() {
        if (mResponseHeaders == null) {
            // Headers not set from a network reply are rebuilt from stored cache metadata. Without
            // a URL or metadata, the map is an immutable empty one.
            WebCacheMetadata meta = url == null ? null : WebCache.getInstance().getHelper().getMetadata(url);
            if (meta == null) mResponseHeaders = Collections.emptyMap();
            else mResponseHeaders = meta.parseHeaders();
            
        }
    }

    /**
     * @return resource location URL or null if location is undefined
     */
    public String getLocation() {
        if (location == null) {
            location = getHeader("x-location");
            // Falls back to the request URL when there is no x-location header.
            if (location == null) location = url;
        }
        return location;
    }

    /**
     * Set Location URL of the resource
     * @param location new Location URL of the resource
     */
    public void setLocation(String location) {
        this.location = location;
    }

    /** 
     * Set new content type of the response
     * @param ct new content type of the response
     */
    public void setContentType(String ct) {
        if (ct == null) return;

        // Strips parameters from the type. For example, "text/html; charset=utf-8" becomes
        // "text/html". A null argument leaves the current value unchanged.
        Pattern pattern = Pattern.compile("(.+?)(;.*)?");
        Matcher matcher = pattern.matcher(ct);
        if (matcher.matches()) contentType = matcher.group(1);
    }

    /** 
     * set new "http_status" value of the response
     * @param status new "http_status" value of the response
     */
    public void setErrorStatusCode(int status) {
        // Adds the status under "error" in the cached metadata object returned by getMetadata.
        HashMap<String, Object> meta = getMetadata();
        HashMap<String, Object> error = new HashMap<String, Object>();
        error.put("http_status", status);
        meta.put("error", error);
    }

    /**
     * @return JSON object that contains body of the response. If body isn't in JSON format, method will return null.
     */
    public JSONObject getJSONResources() {
        if (resources == null && data != null) {
            try {
                resources = new JSONObject(getStringValue());
            }
            catch (Exception e) {
            }
        }
        return resources;
    }

    /**
     * @return string value of body of the response.
     */
    public String getStringValue() {
        if (stringValue == null && data != null) {
            try {
                // The body is always decoded as UTF-8, whatever charset the headers give.
                stringValue = new String(data, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
            }
        }
        return stringValue;
    }

    /**
     * @return date and time(in milliseconds) when response becomes stale 
     */
    public long getExpirationDate() {
        // 0 means not computed yet, and -1 means no expiry is known. Both are kept so the lookup
        // runs once.
        if (expirationDate == 0) {
            WebCacheMetadata metadata = WebCache.getInstance().getHelper().getMetadata(url);
            expirationDate = -1;
            if (metadata != null) {
                if (metadata.freshnessLifetime <= 0) { 
                    expirationDate = -1;
                }
                else {
                    // Metadata times are in seconds and converted to milliseconds. For example,
                    // date 1000 with lifetime 60 gives 1060000.
                    expirationDate = metadata.date + metadata.freshnessLifetime;
                    expirationDate *= 1000;
                }
            }
        }
        return expirationDate;
    }

    /** 
     * Set parameter that binds to response
     * @param parameter parameter that binds to response
     */
    public void setParameter(Object parameter) {
        this.parameter = parameter;
    }

    
    /**
     * @return parameter that binds to response
     * @see CacheResponse#setParameter 
     * @see CacheRequest#setParameters
     */
    public Object getParameter() {
        return parameter;
    }

    /** 
     * @return whether response have errorless status code and non-empty body 
     * */
    public boolean isValid() {
        // Only 200 or 304 with a non-empty body counts as valid.
        return (statusCode == 200 || statusCode == 304) && data != null && data.length > 0;
    }

    void setResponseHeaders(Map<String, String> responseHeaders) {
        // A null argument is ignored, so the lazy lookup in prepareHeaders still applies.
        if (responseHeaders != null) {
            mResponseHeaders = responseHeaders;
        }
    }

    /** 
     * @return new instance of CacheResponse with status code 200
     * */
    public static CacheResponse okResponse() {
        return new CacheResponse(200);
    }

    /** 
     * @return new instance of CacheResponse with status code 400
     * */
    public static CacheResponse badRequestResponse() {
        return new CacheResponse(400);
    }

    /** 
     * @return new instance of CacheResponse with status code 409
     * */
    public static CacheResponse conflictResponse() {
        return new CacheResponse(409);
    }

    /**
     * @param url target URL
     * @return new instance of CacheResponse with status code 404 and specified location
     */
    public static CacheResponse notFoundResponse(String url) {
        return new CacheResponse(url, null, 404);
    }

    /** 
     * @return new instance of CacheResponse with status code 404
     * */
    public static CacheResponse notFoundResponse() {
        return new CacheResponse(404);
    }

    /** 
     * @return new instance of CacheResponse with status code 403 
     * */
    public static CacheResponse forbiddenResponse() {
        return new CacheResponse(403);
    }

    /**
     * @param url URL of the response 
     * @param content content of the response
     * @return new instance of CacheResponse with JSON content type and 200 status code 
     * */
    public static CacheResponse jsonResponse(String url, byte[] content) {
        return new CacheResponse(url, content, 200, "application/json");
    }

    
    /**
     * @param url URL of the response 
     * @return new instance of CacheResponse with JSON content type and 200 status code 
     * */
    public static CacheResponse jsonResponse(String url) {
        JSONObject object = new JSONObject("");
        return new CacheResponse(url, object.getBytes(), 200, "application/json");
    }

    /**
     * @param json content of the response
     * @return new instance of CacheResponse with JSON content type and 200 status code 
     * */
    public static CacheResponse jsonResponse(JSONObject json) {
        return new CacheResponse("", json.getBytes(), 200, "application/json");
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Unchecked cast: a wrong type parameter fails with ClassCastException at the caller's
     * assignment.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue() {
        return (T)value;
    }

    /** Notify response listener of request. Request must be finished
     * @param listener listener that will be notified
     */
    public void notifyListener(AsyncRequestListener listener) {
        Utils.notifyAsyncListener(listener, this);
    }
}
