// Plain stand-in for the ad service (not rebuilt): every ad is a placeholder of the requested
// size, a solid shape with the word "Ad", and it logs what it is asked for.
package adservice;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.ads.AdHandler;
import com.ralnotor.troposphere.ads.AdLoadListener;
import com.ralnotor.troposphere.ads.AdViewSize;
import com.ralnotor.troposphere.ads.AdViewWrapper;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;

public class PlaceholderAdHandler implements AdHandler {
    private static final String TAG = "Ads";
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public AdViewWrapper getAdView(JSONObject meta, AdLoadListener listener, int widthPx) {
        Log.i(TAG, "getAdView " + meta + " width " + widthPx);
        Object size = meta.get("size");
        int width = size instanceof AdViewSize ? Utils.dp2px(((AdViewSize) size).width) : ViewGroup.LayoutParams.MATCH_PARENT;
        int height = Utils.dp2px(size instanceof AdViewSize ? ((AdViewSize) size).height : 50);
        TextView ad = new TextView(BaseApp.getInstance());
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(Color.rgb(0xF5, 0x7C, 0x00));
        ad.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        AdViewWrapper<TextView> wrapper = new AdViewWrapper<>(ad);
        wrapper.setLayoutWidthPx(widthPx);
        wrapper.setParams(listener);
        return wrapper;
    }

    @Override
    public void startLoad(AdViewWrapper adView) {
        Log.i(TAG, "startLoad");
        main.post(() -> ((AdLoadListener) adView.getParams()[0]).onAdLoadSuccess(adView.getAdView()));
    }

    @Override
    public void refreshAd(AdViewWrapper adView, JSONObject meta, AdLoadListener listener) {
        Log.i(TAG, "refreshAd " + meta);
        main.post(() -> listener.onAdLoadSuccess(adView.getAdView()));
    }

    @Override
    public void destroyAdView(View adView) {
        Log.i(TAG, "destroyAdView");
    }
}
