/*
 * Wraps a single video view on a black background and, each time it is measured, resizes the video
 * to fill the space. It remembers the long and short sides and swaps them to match the current
 * orientation. Only the two-argument constructor can be used; the one-argument constructor throws.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

public class VideoFixerLayout extends LinearLayout {
    private final View videoView;
    private final LinearLayout.LayoutParams params;
    private int screenWidth = -1;
    private int screenHeight = -1;
    private boolean screenOrientationLandscape;

    public VideoFixerLayout(Context context) {
        super(context);
        throw new IllegalStateException("You have to use VideoFixerLayout(context, videoView) constructor.");
    }

    public VideoFixerLayout(Context context, View videoView) {
        super(context);
        this.videoView = videoView;
        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setBackgroundColor(Color.BLACK);
        addView(videoView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        final boolean isLandscape = width > height;
        // The sides are recomputed on the first measure and when the orientation flips. For
        // example, a 1080x1920 spec stores 1920 and 1080 and gives params of 1080x1920.
        if (screenWidth == -1 || screenHeight == -1 || isLandscape != screenOrientationLandscape) {
            screenWidth = Math.max(width, height);
            screenHeight = Math.min(width, height);
            screenOrientationLandscape = isLandscape;
        }
        params.width = isLandscape ? screenWidth : screenHeight;
        params.height = isLandscape ? screenHeight : screenWidth;
        // The params are set before super.onMeasure so that this measure pass already uses the new
        // size. The same params object is reused each time.
        videoView.setLayoutParams(params);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
