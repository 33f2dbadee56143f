/*
 * Lays out a search field and a cancel button by hand and animates between two states: in edit
 * mode the field shrinks to reveal the button, otherwise the field fills the width and the button
 * has zero width. showButton and hideButton set an end time and post a runnable that reposts
 * itself on the activity handler. Each frame computes the field width and the height of an
 * optional top view from the time left, then requests layout from the parent. onLayout uses that
 * interim width while it is set and falls back to editMode once the animation ends.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.Utils;

public class AnimatedSearchBar extends LinearLayout {

    private enum ANIMATION_DIRECTION {SHOW_BUTTON, HIDE_BUTTON}

    /**
     * -1 means no animation frame is active; onLayout then lays out by editMode.
     */
    private int editWidth = -1;
    private boolean editMode;
    /**
     * 0 means idle, and the runnable returns at once.
     */
    private long endTime;
    private ANIMATION_DIRECTION animationDirection;
    private View top;
    private View search;
    private View cancel;
    /**
     * Read from the top view on the first frame and used as its full height when collapsing and
     * restoring.
     */
    private int topHeight;

    public interface AnimatedSearchListener {
        void searchSizeChanged();
    }

    public AnimatedSearchBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AnimatedSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedSearchBar(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.cancel != null) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Measures the cancel button again with at most the bar's full width, giving the width
            // that onLayout and the animation read.
            this.cancel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are looked up on the first layout, so both ids must exist in the bar, and 15 dp
        // horizontal padding is applied to the field once.
        if (this.search == null) {
            this.search = findViewById(R.id.search);
            this.cancel = findViewById(R.id.cancel);
            int padding = Utils.dp2px(15f);
            this.search.setPadding(padding, this.search.getPaddingTop(),
                    padding, this.search.getPaddingBottom());
        }

        int cancelWidth = this.cancel.getMeasuredWidth();
        // Children are laid out in this bar's own coordinates.
        right = right - left - getPaddingRight();
        left = getPaddingLeft();
        int searchHeight = this.search.getMeasuredHeight();
        // Centers vertically: a 48 px bar with a 40 px field puts the field at 4 px.
        int searchTop = (bottom - top - searchHeight) >> 1;
        int searchBottom = searchTop + searchHeight;
        int cancelHeight = this.cancel.getMeasuredHeight();
        int cancelTop = (bottom - top - cancelHeight) >> 1;
        int cancelBottom = cancelTop + cancelHeight;
        // Mid-animation, the button sits right after the interim field width; in edit mode it is
        // flush right; otherwise it is laid out with zero width at the right edge.
        if (this.editWidth > 0) {
            this.search.layout(left, searchTop, left + this.editWidth, searchBottom);
            this.cancel.layout(left + this.editWidth, cancelTop, left + this.editWidth + cancelWidth, cancelBottom);
        } else if (editMode) {
            this.search.layout(left, searchTop, right - cancelWidth, searchBottom);
            this.cancel.layout(right - cancelWidth, cancelTop, right, cancelBottom);
        } else {
            this.search.layout(left, searchTop, right, searchBottom);
            this.cancel.layout(right, cancelTop, right, cancelBottom);
        }
    }

    private final Handler mAnimationHandler = TroposphereActivity.handler;

    private final float ANIMATION_DURATION = 300f;

    private final Runnable animation = new Runnable() {

        @Override
        public void run() {
            if (endTime == 0) {
                return;
            }
            long currentTime = System.currentTimeMillis();
            float cancelWidth = findViewById(R.id.cancel).getMeasuredWidth();
            if (topHeight == 0 && top != null) {
                topHeight = top.getHeight();
            }
            switch (animationDirection) {
                case SHOW_BUTTON:
                    if (endTime <= currentTime) {
                        editWidth = -1;
                        editMode = true;
                    } else {
                        // Elapsed time, since end minus now is the time remaining. With 100 ms of
                        // 300 left, 200 ms have passed, and a 90 px button is 60 px revealed.
                        float timeLeft = (currentTime - endTime + ANIMATION_DURATION);
                        editWidth = getWidth() - (int) ((timeLeft / ANIMATION_DURATION) * cancelWidth);
                    }
                    if (top != null) {
                        if (endTime <= currentTime) {
                            top.getLayoutParams().height = 0;
                        } else {
                            // The top view shrinks in proportion to the time remaining, reaching 0
                            // at the end.
                            top.getLayoutParams().height = (int) (((endTime - currentTime) / ANIMATION_DURATION) * topHeight);
                        }
                    }
                    break;
                case HIDE_BUTTON:
                    if (endTime <= currentTime) {
                        editWidth = -1;
                        editMode = false;
                    } else {
                        // The field widens back as time runs out; with 100 ms left and a 90 px
                        // button, it is 30 px short of full width.
                        editWidth = getWidth() - (int) (((endTime - currentTime) / ANIMATION_DURATION) * cancelWidth);
                    }
                    if (top != null) {
                        if (endTime <= currentTime) {
                            top.getLayoutParams().height = topHeight;
                        } else {
                            float timeLeft = (currentTime - endTime + ANIMATION_DURATION);
                            // The top view grows in proportion to elapsed time and is set to its
                            // full height on the final frame.
                            top.getLayoutParams().height = (int) (((timeLeft) / ANIMATION_DURATION) * topHeight);
                        }
                    }
                    break;
            }
            // The parent must relayout, because the top view's height changed as well as this bar;
            // the bar must therefore be attached.
            getParent().requestLayout();

            // Reposts until the end time is reached, and the final frame marks the animation idle.
            if (currentTime < endTime) {
                mAnimationHandler.post(this);
            } else {
                endTime = 0;
            }
        }
    };

    public void setTopView(View top) {
        this.top = top;
    }

    public void showButton() {
        long time = System.currentTimeMillis();
        // A running animation is turned back from where it stands. With 100 ms remaining, it ends
        // 200 ms from now.
        if (endTime > time) {
            endTime = time + (int) ANIMATION_DURATION - (endTime - time);
        } else {
            endTime = time + (int) ANIMATION_DURATION;
        }
        animationDirection = ANIMATION_DIRECTION.SHOW_BUTTON;
        mAnimationHandler.post(animation);
    }

    public void hideButton(boolean immediate) {
        long time = System.currentTimeMillis();
        if (immediate) {
            // Ending now makes the next frame jump straight to the final state.
            endTime = time;
        } else if (endTime > time) {
            endTime = time + (int) ANIMATION_DURATION - (endTime - time);
        } else {
            endTime = time + (int) ANIMATION_DURATION;
        }
        animationDirection = ANIMATION_DIRECTION.HIDE_BUTTON;
        mAnimationHandler.post(animation);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Fires on every size change, including those caused by the animation's layouts.
        if (listener != null) {
            listener.searchSizeChanged();
        }
    }

    private AnimatedSearchListener listener;

    public void setSearchSizeListener(AnimatedSearchListener listener) {
        this.listener = listener;
    }
}
