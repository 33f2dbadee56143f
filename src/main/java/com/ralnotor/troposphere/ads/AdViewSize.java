package com.ralnotor.troposphere.ads;

import com.ralnotor.troposphere.utils.Utils;

/**
 * The size of an ad in dp. A width of 0 stands for the full width of the container, taken when
 * it is measured.
 */
public class AdViewSize {
    private final boolean fullWidth;
    public int width;
    public int height;

    public AdViewSize(int width, int height) {
        // Fixed at construction, so a full-width size follows every later measure.
        this.fullWidth = width == 0;
        this.width = width;
        this.height = height;
    }

    /**
     * widthPx is in pixels; a size with a fixed width ignores it.
     */
    public void onMeasure(int widthPx) {
        if (fullWidth) {
            width = Utils.px2dpx(widthPx);
        }
    }
}
