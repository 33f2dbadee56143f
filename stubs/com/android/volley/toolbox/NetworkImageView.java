// Stand-in for Volley as this app knows it (the served volley 1.2.1 lacks these members): an ImageView that shows the bitmap at a URL, fetched
// through an ImageLoader, and tells its listener whether it came.
package com.android.volley.toolbox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.Request;

public class NetworkImageView extends ImageView {
    public interface NetworkImageListener {
        void imageLoaded(NetworkImageView imageView, boolean success);
    }

    private NetworkImageListener listener;
    private String url;
    private Request<?> pending;

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageListener(NetworkImageListener listener) {
        this.listener = listener;
    }

    /** Shows the image at url; a null url clears the view. */
    public void setImageUrl(final String url, ImageLoader loader) {
        if (pending != null) {
            pending.cancel();
            pending = null;
        }
        this.url = url;
        setImageBitmap(null);
        if (url == null) {
            return;
        }
        pending = loader.get(url, bitmap -> {
            if (!url.equals(this.url)) {
                return;
            }
            pending = null;
            setImageBitmap(bitmap);
            if (listener != null) {
                listener.imageLoaded(this, bitmap != null);
            }
        });
    }
}
