// Stand-in for Volley as this app knows it (the served volley 1.2.1 lacks these members): opens the HttpURLConnection of a request, with its method,
// headers, body and the user agent; redirects are left to the caller.
package com.android.volley.toolbox;

import com.android.volley.Request;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HurlStack {
    private static final int TIMEOUT_MS = 10000;
    private volatile String userAgent;

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    HttpURLConnection open(Request<?> request, String url, Map<String, String> extraHeaders) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Every request gets the fixed 10-second timeout in this stub, unlike Volley's HurlStack,
        // which takes it from the request's retry policy.
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        switch (request.getMethod()) {
            case Request.Method.POST: connection.setRequestMethod("POST"); break;
            case Request.Method.PUT: connection.setRequestMethod("PUT"); break;
            case Request.Method.DELETE: connection.setRequestMethod("DELETE"); break;
            default: connection.setRequestMethod("GET");
        }
        if (request.hasBody()) {
            connection.setDoOutput(true);
            if (connection.getRequestProperty("Content-Type") == null) {
                connection.setRequestProperty("Content-Type", request.getBodyContentType());
            }
            try (OutputStream out = connection.getOutputStream()) {
                request.writeBody(out);
            }
        }
        return connection;
    }
}
