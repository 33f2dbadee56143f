// Stand-in for Volley as this app knows it (the served volley 1.2.1 lacks these members): runs queued requests on worker threads: a fresh cache
// entry answers without the network, otherwise the network does and a cacheable result is stored;
// when the server can't be reached or fails (5xx), a stored entry that need not be revalidated
// answers.
// Responses and errors are delivered on the main thread, and never for a cancelled request.
// A URL whose scheme has a protocol handler (Volley.addProtocolHandler) goes to that handler, on
// the main thread, instead.
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.toolbox.ProtocolHandler;
import com.android.volley.toolbox.Volley;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {
    private final Cache cache;
    private final Network network;
    private final Set<Request<?>> current = ConcurrentHashMap.newKeySet();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private ExecutorService workers;

    public RequestQueue(Cache cache, Network network) {
        this.cache = cache;
        this.network = network;
    }

    public void start() {
        cache.initialize();
        workers = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "volley-worker");
            thread.setDaemon(true);
            return thread;
        });
    }

    public <T> Request<T> add(final Request<T> request) {
        String url = request.getUrl();
        int colon = url.indexOf("://");
        final ProtocolHandler handler = colon > 0 ? Volley.getProtocolHandler(url.substring(0, colon)) : null;
        if (handler != null) {
            mainThread.post(() -> handler.handleProtocolUrl(request));
            return request;
        }
        current.add(request);
        workers.execute(() -> run(request));
        return request;
    }

    private <T> void run(final Request<T> request) {
        try {
            if (request.isCanceled()) {
                return;
            }
            Cache.Entry entry = cache.get(request.getUrl());
            request.setCacheEntry(entry);
            final Response<T> response;
            if (entry != null && request.getMethod() == Request.Method.GET && entry.isFresh()) {
                response = request.parseNetworkResponse(new NetworkResponse(200, entry.data, entry.responseHeaders, true));
            } else {
                NetworkResponse networkResponse;
                try {
                    networkResponse = network.performRequest(request);
                } catch (VolleyError error) {
                    // Unreachable or failing server: a stored entry that need not be revalidated
                    // answers instead.
                    boolean serverFailed = error.networkResponse == null || error.networkResponse.statusCode >= 500;
                    if (!serverFailed || entry == null || entry.strictRevalidate || entry.data == null) {
                        throw error;
                    }
                    networkResponse = new NetworkResponse(200, entry.data, entry.responseHeaders, true);
                }
                response = request.parseNetworkResponse(networkResponse);
                if (response.cacheEntry != null) {
                    cache.put(request.getUrl(), response.cacheEntry,
                            networkResponse.statusCode == 304 ? 200 : networkResponse.statusCode);
                }
            }
            mainThread.post(() -> {
                current.remove(request);
                if (!request.isCanceled()) {
                    request.deliverResponse(response.result);
                }
            });
        } catch (Exception e) {
            final VolleyError error = e instanceof VolleyError ? (VolleyError) e : new VolleyError(e);
            mainThread.post(() -> {
                current.remove(request);
                if (!request.isCanceled()) {
                    request.deliverError(error);
                }
            });
        }
    }

    /** Cancels every request with this tag; true when there was one. */
    public boolean cancelAll(Object tag) {
        boolean found = false;
        for (Request<?> request : current) {
            if (tag.equals(request.getTag())) {
                request.cancel();
                current.remove(request);
                found = true;
            }
        }
        return found;
    }

    public boolean hasUnfinishedRequests(String url) {
        for (Request<?> request : current) {
            if (request.getUrl().equals(url)) {
                return true;
            }
        }
        return false;
    }
}
