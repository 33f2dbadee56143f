/*
 * A RelativeLayout variant of the loading overlay, and the base class of BookmarksView.
 * showIndicator blocks touch dispatch immediately and, after the configured delay, adds or raises
 * a lazily inflated indicator; hideIndicator cancels the request and sets the indicator GONE on
 * the main thread. Both methods schedule their work on the shared TroposphereActivity.handler, not
 * on the view's own queue. There are no XML attributes, so the indicator appears only after an
 * explicit showIndicator call. Measurement and layout keep the indicator square and centered.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.os.Looper;
import androidx.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.interfaces.LoadingIndicator;
import com.ralnotor.troposphere.utils.Config;

public class IndicatorContainer extends RelativeLayout implements View.OnTouchListener, LoadingIndicator {
    /**
     * The configured value is treated as seconds and multiplied by 1000 to get a postDelayed delay
     * in milliseconds.
     */
    private static final int INDICATOR_DELAY = Config.getInt("indicator_delay") * 1000;
    private int size = RelativeLayout.LayoutParams.WRAP_CONTENT;

    private View indicator;
    private boolean blockTouch;
    private boolean showIndicator;

    public IndicatorContainer(Context context) {
        super(context);
    }

    public IndicatorContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndicatorContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void showIndicator() {
        blockTouch = true;
        showIndicator = true;
        // Runs through the static handler, so the delayed show does not depend on this view being
        // attached. It does nothing if hideIndicator has cleared the flag first.
        TroposphereActivity.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (showIndicator) {
                    View ind = getIndicator();
                    ind.setVisibility(View.VISIBLE);
                    // On a repeated show the indicator is already a child, so it is brought to
                    // front instead of being added a second time.
                    if (ind.getParent() == IndicatorContainer.this) {
                        ind.bringToFront();
                    } else {
                        addView(ind);
                    }
                }
            }
        }, INDICATOR_DELAY);
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        // Reports every touch as handled while blocked, so no child receives touches until the
        // indicator is hidden.
        return blockTouch || super.dispatchTouchEvent(ev);
    }

    public void hideIndicator() {
        showIndicator = false;
        // Off the main thread, the flag and visibility change is posted through the shared
        // handler. The indicator is kept as a child and only made GONE.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            blockTouch = false;
            getIndicator().setVisibility(View.GONE);
        } else {
            TroposphereActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    blockTouch = false;
                    getIndicator().setVisibility(View.GONE);
                }
            });
        }
    }

    private View getIndicator() {
        if (indicator == null) {
            indicator = LayoutInflater.from(getContext()).inflate(R.layout.indicator, this, false);
            // Resolves to RelativeLayout.LayoutParams here, with size used for both sides.
            LayoutParams layoutParams = new LayoutParams(size, size);
            indicator.setLayoutParams(layoutParams);
            indicator.setOnTouchListener(this);
        }
        return indicator;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (indicator != null && indicator.getParent() == this) {
            int widthSize = indicator.getMeasuredWidth();
            // Shrinks the indicator to the smallest of its own measured sides and this
            // container's. For example, an indicator of 100x60 in a 500x40 layout is measured at
            // 40x40.
            int mw = Math.min(indicator.getMeasuredHeight(), Math.min(widthSize, Math.min(getMeasuredWidth(), getMeasuredHeight())));
            int measureSpec = MeasureSpec.makeMeasureSpec(mw, MeasureSpec.EXACTLY);
            indicator.measure(measureSpec, measureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (indicator != null && indicator.getParent() == this) {
            int widthSize = indicator.getMeasuredWidth();
            int heightSize = indicator.getMeasuredHeight();
            int side = Math.min(heightSize, Math.min(widthSize, Math.min(getWidth(), getHeight())));
            // Centers by the measured size, then limits the right and bottom edges to the square
            // side.
            int t = (bottom - top - heightSize) >> 1;
            int l = (right - left - widthSize) >> 1;
            int b = t + side;
            int r = l + side;
            indicator.layout(l, t, r, b);
        }
    }

    public void setSize(int size) {
        // Has an effect only before the indicator is first inflated.
        this.size = size;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes every touch that lands on the indicator.
        return true;
    }
}
