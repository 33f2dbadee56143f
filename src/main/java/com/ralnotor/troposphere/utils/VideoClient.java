package com.ralnotor.troposphere.utils;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

/**
 * Provides support for showing a video in a fullscreen video view.
 */
public class VideoClient extends WebChromeClient implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private TroposphereActivity mActivity;
    private FrameLayout mCustomViewContainer;
    private VideoView mCustomVideoView;
    private final View progressFix;

    /**
     * Creates a new WebChromeClient with a reference to the activity
     *
     * @param activity the originating activity
     */
    public VideoClient(TroposphereActivity activity) {
        mActivity = activity;
        // A zero-size progress bar is used as the video loading view, which keeps the page's own
        // loading indicator out of sight.
        progressFix = new ProgressBar(mActivity);
        progressFix.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
    }

    /**
     * Check to see it we get a request to show a video. If so hand it off to
     * the activity.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Custom views that are not FrameLayouts are ignored, and the callback is not invoked for
        // them.
        if (view instanceof FrameLayout) {
            mCustomViewContainer = (FrameLayout) view;
            // Playback is started here only when the focused child is a VideoView. The container
            // is passed to the activity either way.
            if (mCustomViewContainer.getFocusedChild() instanceof VideoView) {
                mCustomVideoView = (VideoView) mCustomViewContainer.getFocusedChild();
                mCustomVideoView.setOnCompletionListener(this);
                mCustomVideoView.setOnErrorListener(this);
                mCustomVideoView.start();
            }
            mActivity.showVideo(mCustomViewContainer, this, callback);
        }
    }

    /**
     * Notification that the app should exit full screen mode since a video is
     * now completed.
     */
    public void onHideCustomView() {
        mActivity.hideVideo();
        clear();
    }

    /**
     * If logging is enabled, output the console message to the log.
     *
     * @return the result of the default handling.
     */
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (Utils.isLoggingEnabled()) {
            TropoLogger.d("html_view", "console msg: %s", consoleMessage.message());
        }
        return super.onConsoleMessage(consoleMessage);
    }

    /**
     * Asks the user whether the origin may use the device location. The answer is not retained.
     *
     * @param origin               Origin of the Geolocation request.
     * @param callback             The callback to be invoked with the response.
     */
    public void onGeolocationPermissionsShowPrompt(final String origin,
                                                   final GeolocationPermissions.Callback callback) {
        new AlertDialog.Builder(mActivity)
                .setMessage(origin + " wants to use your location.")
                .setPositiveButton("Allow", (dialog, which) -> callback.invoke(origin, true, false))
                .setNegativeButton("Deny", (dialog, which) -> callback.invoke(origin, false, false))
                .setCancelable(false)
                .show();
    }

    /**
     * Clear out the previous video in order to be able to render new videos.
     */
    public void clear() {
        if (mCustomViewContainer != null)
            mCustomViewContainer.setVisibility(View.GONE);

        // Detaches the progress view so it can be attached to a new parent for the next video.
        ViewGroup parent = (ViewGroup) progressFix.getParent();
        if (parent != null)
            parent.removeView(progressFix);

        // Safe to call when no video is showing, for example when completion and hide both run.
        if (mCustomVideoView == null)
            return;

        mCustomVideoView.setVisibility(View.GONE);
        mCustomVideoView = null;
    }

    /**
     * Notification that a video has finished playing.
     */
    public void onCompletion(MediaPlayer mp) {
        mp.stop();
        mCustomViewContainer.setVisibility(View.GONE);
        // Goes through onHideCustomView so the activity hides the video and the references are
        // cleared.
        onHideCustomView();
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        mActivity.hideVideo();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public View getVideoLoadingProgressView() {
        return progressFix;
    }
}
