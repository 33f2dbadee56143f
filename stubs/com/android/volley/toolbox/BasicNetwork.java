// Stand-in for Volley as this app knows it (the served volley 1.2.1 lacks these members): performs a request through the HurlStack: a conditional
// request from the cache entry (If-None-Match, If-Modified-Since), redirects followed through
// Request.setRedirectUrl, a 304 answered with the stored body, an error status or a failed
// connection turned into the matching VolleyError.
package com.android.volley.toolbox;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BasicNetwork implements Network {
    private static final int MAX_REDIRECTS = 5;
    private final HurlStack stack;
    private final Cache cache;

    public BasicNetwork(HurlStack stack, Cache cache) {
        this.stack = stack;
        this.cache = cache;
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        Cache.Entry entry = request.getCacheEntry();
        String url = request.getUrl();
        try {
            for (int redirects = 0; ; redirects++) {
                Map<String, String> conditional = new HashMap<>();
                if (entry != null && entry.etag != null) {
                    conditional.put("If-None-Match", entry.etag);
                }
                if (entry != null && entry.lastModified != null) {
                    conditional.put("If-Modified-Since", entry.lastModified);
                }
                HttpURLConnection connection = stack.open(request, url, conditional);
                try {
                    int status = connection.getResponseCode();
                    Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                        if (header.getKey() != null) {
                            headers.put(header.getKey(), String.join(", ", header.getValue()));
                        }
                    }
                    String location = headers.get("Location");
                    if (status >= 300 && status < 400 && status != 304 && location != null && redirects < MAX_REDIRECTS) {
                        request.setRedirectUrl(location);
                        url = request.getLocationUrl();
                        entry = cache.get(url);
                        continue;
                    }
                    if (status == 304) {
                        Map<String, String> merged = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                        if (entry != null && entry.responseHeaders != null) {
                            merged.putAll(entry.responseHeaders);
                        }
                        merged.putAll(headers);
                        return new NetworkResponse(304, entry == null ? null : entry.data, merged, true);
                    }
                    InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    NetworkResponse response = new NetworkResponse(status, read(in), headers, false);
                    if (status >= 400) {
                        // Every status of 400 or more gives a plain VolleyError in this stub,
                        // unlike Volley, whose BasicNetwork throws ClientError, AuthFailureError
                        // or ServerError by status.
                        throw new VolleyError(response);
                    }
                    return response;
                } finally {
                    connection.disconnect();
                }
            }
        } catch (SocketTimeoutException e) {
            // A timeout ends the request at once in this stub, unlike Volley, which retries
            // through the request's retry policy before giving up.
            throw new TimeoutError(e);
        } catch (ConnectException | UnknownHostException e) {
            throw new NoConnectionError(e);
        } catch (IOException e) {
            throw new VolleyError(e);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
