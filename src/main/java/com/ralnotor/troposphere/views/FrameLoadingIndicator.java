/*
 * A FrameLayout that can cover its content with a loading indicator. showIndicator blocks all
 * touch dispatch at once and, after the configured delay, adds or raises a lazily inflated
 * indicator view; hideIndicator clears the request and sets the indicator GONE on the main thread.
 * XML attributes can request the indicator when the view is attached, and can name a child
 * HtmlView that receives this container after inflation. onMeasure and onLayout shrink the
 * indicator to a square that fits the container and center it.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.interfaces.LoadingIndicator;
import com.ralnotor.troposphere.utils.Config;

public class FrameLoadingIndicator extends FrameLayout implements View.OnTouchListener, LoadingIndicator {
    /**
     * The Config value is multiplied by 1000, so it is taken as seconds and becomes the
     * milliseconds that postDelayed expects.
     */
    private static final int INDICATOR_DELAY = Config.getInt("indicator_delay") * 1000;
    /**
     * Used as both the width and the height of the indicator's params; it stays WRAP_CONTENT
     * unless setSize is called first.
     */
    private int size = FrameLayout.LayoutParams.WRAP_CONTENT;

    private View indicator;
    private boolean blockTouch;
    /**
     * Set by the show_indicator attribute or by showIndicator, and cleared by hideIndicator. Both
     * the delayed runnable and onAttachedToWindow check it before showing anything.
     */
    private boolean showIndicator;
    private int htmlViewId;

    public FrameLoadingIndicator(Context context) {
        this(context, null);
    }

    public FrameLoadingIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FrameLoadingIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Both constructors read the same two attributes; the four-argument one with its own
        // defStyleRes.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FrameLoadingIndicator, defStyleAttr, 0);
        showIndicator = a.getBoolean(R.styleable.FrameLoadingIndicator_show_indicator, false);
        // 0 means the html_view attribute is absent, and onFinishInflate then skips the lookup.
        htmlViewId = a.getResourceId(R.styleable.FrameLoadingIndicator_html_view, 0);
        a.recycle();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public FrameLoadingIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FrameLoadingIndicator, defStyleAttr, defStyleRes);
        showIndicator = a.getBoolean(R.styleable.FrameLoadingIndicator_show_indicator, false);
        htmlViewId = a.getResourceId(R.styleable.FrameLoadingIndicator_html_view, 0);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after the XML children are inflated, so the child named by html_view can be found
        // here.
        if (htmlViewId == 0) return;
        View view = findViewById(htmlViewId);
        if (view != null && view instanceof HtmlView) {
            ((HtmlView) view).setIndicator(this);
        }
    }

    public void showIndicator() {
        blockTouch = true;
        showIndicator = true;
        // If hideIndicator runs before the delay ends, the flag is false when this runnable runs
        // and nothing is shown.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (showIndicator) {
                    View ind = getIndicator();
                    ind.setVisibility(View.VISIBLE);
                    // On a repeated show the indicator is already a child, so it is raised instead
                    // of added. Adding a view that already has a parent throws
                    // IllegalStateException.
                    if (ind.getParent() == FrameLoadingIndicator.this) {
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
        // While blockTouch is set, every touch is reported as handled and never reaches any child,
        // not even the indicator.
        return blockTouch || super.dispatchTouchEvent(ev);
    }

    public void hideIndicator() {
        showIndicator = false;
        // The flag and visibility are changed only on the main thread; calls from other threads
        // post the change there. The indicator stays a child and is only set GONE.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            blockTouch = false;
            getIndicator().setVisibility(View.GONE);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    blockTouch = false;
                    getIndicator().setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts a show requested through the attribute before attachment. The parent check skips
        // this when the indicator was already added.
        if (showIndicator && getIndicator().getParent() == null) {
            showIndicator();
        }
    }

    private View getIndicator() {
        if (indicator == null) {
            // The parent is passed only so the layout's params can be resolved (attachToRoot is
            // false); those params are replaced on the next lines.
            indicator = LayoutInflater.from(getContext()).inflate(R.layout.indicator, this, false);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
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
            // The side is the smallest of the indicator's measured width and height and this
            // container's measured width and height. For example, an 80x120 indicator in a 600x50
            // frame is measured at 50x50.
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
            // Centers using the measured size; shifting right by 1 halves the gap. For example, a
            // 400x300 frame with a 50x50 indicator gives l=175, t=125 and a layout of
            // (175,125,225,175).
            int t = (bottom - top - heightSize) >> 1;
            int l = (right - left - widthSize) >> 1;
            int b = t + side;
            int r = l + side;
            indicator.layout(l, t, r, b);
        }
    }

    public void setSize(int size) {
        // Read only when the indicator is first inflated, so calls made after the first show have
        // no effect.
        this.size = size;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes every touch on the indicator so that it never passes to views beneath it.
        return true;
    }
}
