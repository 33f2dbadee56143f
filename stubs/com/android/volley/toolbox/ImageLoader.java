// Stand-in for Volley as this app knows it (the served volley 1.2.1 lacks these members): fetches bitmaps through the request queue, kept in the
// given ImageCache by URL.
package com.android.volley.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

public class ImageLoader {
    public interface ImageCache {
        Bitmap getBitmap(String url);

        void putBitmap(String url, Bitmap bitmap);
    }

    interface ImageListener {
        /** The bitmap, or null when it could not be had. */
        void onImage(Bitmap bitmap);
    }

    private final RequestQueue queue;
    private final ImageCache cache;

    public ImageLoader(RequestQueue queue, ImageCache cache) {
        this.queue = queue;
        this.cache = cache;
    }

    Request<Bitmap> get(final String url, final ImageListener listener) {
        Bitmap cached = cache.getBitmap(url);
        if (cached != null) {
            listener.onImage(cached);
            return null;
        }
        return queue.add(new Request<Bitmap>(Request.Method.GET, url, error -> listener.onImage(null)) {
            @Override
            public Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
                byte[] data = response.data;
                return Response.success(data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length),
                        HttpHeaderParser.parseCacheHeaders(response, null));
            }

            @Override
            public void deliverResponse(Bitmap bitmap) {
                if (bitmap != null) {
                    cache.putBitmap(url, bitmap);
                }
                listener.onImage(bitmap);
            }
        });
    }
}
