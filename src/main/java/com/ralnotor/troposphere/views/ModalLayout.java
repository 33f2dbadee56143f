/*
 * Lays out its first child like a centered modal box, inset by percentage paddings from XML or
 * JSON, and keeps the loading-indicator behavior it inherits. onMeasure records the tallest height
 * seen for each width. When the available height drops below that record, a keyboard is assumed;
 * the child keeps its full-size height but is capped to fit under a top margin of 5% of the
 * current height. onLayout repeats the same arithmetic to place the child. If no left padding is
 * set, measurement and layout fall back to the parent class.
 */
package com.ralnotor.troposphere.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.views.tropo.TropoSize;

import org.jsonmap.JSONObject;

public class ModalLayout extends FrameLoadingIndicator implements View.OnTouchListener {

    /**
     * Maps a width in pixels to the largest height recorded for that width, so each width keeps
     * its own maximum.
     */
    private SparseIntArray maxHeight = new SparseIntArray(2);
    /**
     * Fraction of the current height kept free above the child while a keyboard is assumed.
     */
    private float TOP_PADDING = 0.05f;
    private TropoSize mPaddingLeft;
    private TropoSize mPaddingTop;
    private TropoSize mPaddingRight;
    private TropoSize mPaddingBottom;
    private Rect visibleFrame = new Rect();
    /**
     * A separate field from the parent class's private field of the same name. It only decides
     * what onTouch returns.
     */
    private boolean blockTouch = true;
    private Activity mActivity;
    private boolean hasKeyboard;

    public ModalLayout(Context context) {
        this(context, null);
    }

    public ModalLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ModalLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The Activity is needed so calculateMaxHeight can read the window's visible display
        // frame.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        } else if (context instanceof BaseController) {
            mActivity = ((BaseController) context).getActivity();
        } else throw new IllegalStateException("Unable to find reference to activity");
        setOnTouchListener(this);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ModalLayout, defStyleAttr, 0);
        // A missing attribute reads as 0, and both setters ignore 0.
        setPercentageHeight(a.getInt(R.styleable.ModalLayout_percentage_height, 0));
        setPercentageWidth(a.getInt(R.styleable.ModalLayout_percentage_width, 0));
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // mPaddingLeft is the gate. setPercentageWidth and setPaddings set all four paddings,
        // while a height percentage alone leaves left null and keeps the default behavior.
        if (mPaddingLeft != null) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int screenHeight = MeasureSpec.getSize(heightMeasureSpec);
            int maxHeight = calculateMaxHeight(width, screenHeight);
            int cw = width - mPaddingLeft.calculateSize(width) - mPaddingRight.calculateSize(width);
            int ch = maxHeight - mPaddingTop.calculateSize(maxHeight) - mPaddingBottom.calculateSize(maxHeight);
            hasKeyboard = screenHeight < this.maxHeight.get(width);
            if (hasKeyboard) {
                // For example, with 10% top and bottom paddings, a record of 1800 and a current
                // height of 1000: ch = 1800-180-180 = 1440, topPadding = 50, and since 50+1440 >
                // 1000, ch becomes 950.
                int topPadding = (int) (screenHeight * TOP_PADDING);
                if (topPadding + ch > screenHeight) {
                    ch = screenHeight - topPadding;
                }
            }
            getChildAt(0).measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(ch, MeasureSpec.EXACTLY));
            // Takes the whole spec size for itself; only the child is inset.
            setMeasuredDimension(width, screenHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private int calculateMaxHeight(int width, int screenHeight) {
        // Starts from the larger of the visible display frame height and the spec height.
        mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        int mh = visibleFrame.height();
        mh = Math.max(mh, screenHeight);
        // The current view height counts only if its shape matches the configured orientation, so
        // a height left over from before a rotation is not recorded under the new width.
        if (isSizeMatchingOrientation()) {
            mh = Math.max(getHeight(), mh);
        }
        // The recorded value never decreases. The -1 default means the first measurement for a
        // width is always stored.
        int existingMaxHeight = maxHeight.get(width, -1);
        if (mh > existingMaxHeight) {
            maxHeight.put(width, mh);
        } else {
            mh = existingMaxHeight;
        }
        return mh;
    }

    /**
     * Checks that the current portrait or landscape shape matches the configuration. A square view
     * returns false for either orientation.
     */
    private boolean isSizeMatchingOrientation() {
        Configuration configuration = getResources().getConfiguration();
        final int orientation = configuration.orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return getHeight() > getWidth();
        } else {
            return getHeight() < getWidth();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mPaddingLeft != null) {
            int width = r - l;
            int height = b - t;
            // Reads the maximum that onMeasure recorded for this width.
            Integer maxHeight = this.maxHeight.get(width);
            int cw = width - mPaddingLeft.calculateSize(width) - mPaddingRight.calculateSize(width);
            int ch = maxHeight - mPaddingTop.calculateSize(maxHeight) - mPaddingBottom.calculateSize(maxHeight);
            int left = mPaddingLeft.calculateSize(width);
            int top = mPaddingTop.calculateSize(maxHeight);
            if (hasKeyboard) {
                int topPadding = (int) (height * TOP_PADDING);
                if (topPadding + ch > height) ch = height - topPadding;
                // Also moves the child up so its bottom stays inside the current height. For
                // example, top 180 with ch 950 in a height of 1000 becomes top 50.
                if (top + ch > height) top = height - ch;
            }
            if (getChildCount() > 0)
                getChildAt(0).layout(left, top, left + cw, top + ch);
        } else {
            super.onLayout(changed, l, t, r, b);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches that reach this view's own listener are consumed while blockTouch is true, which
        // is the default.
        return blockTouch;
    }

    public void setPercentageHeight(int percentHeight) {
        if (percentHeight == 0) return;
        // For example, 80 gives 20% left over, or 10% at top and bottom. Integer division drops
        // odd remainders, so 75 gives 12%.
        int percentValue = 100 - percentHeight;
        int topBottomPadding = percentValue / 2;
        mPaddingBottom = mPaddingTop = new TropoSize(topBottomPadding + "%");
    }

    public void setPercentageWidth(int percentWidth) {
        // Width percentage alone enables the custom layout with the full height, since onMeasure
        // reads the top and bottom paddings too.
        if (percentWidth == 0) return;
        int percentValue = 100 - percentWidth;
        int leftRightPadding = percentValue / 2;
        // Left and right share one TropoSize instance, as top and bottom do in
        // setPercentageHeight.
        mPaddingLeft = mPaddingRight = new TropoSize(leftRightPadding + "%");
        if (mPaddingTop == null) setPercentageHeight(100);
    }

    public void setBlockTouch(boolean blockTouch) {
        this.blockTouch = blockTouch;
    }

    /**
     * Replaces all four paddings, including any set by the percentage attributes, and so turns on
     * the custom layout.
     */
    public void setPaddings(JSONObject paddings) {
        mPaddingTop = new TropoSize(paddings.getString("top"));
        mPaddingBottom = new TropoSize(paddings.getString("bottom"));
        mPaddingLeft = new TropoSize(paddings.getString("left"));
        mPaddingRight = new TropoSize(paddings.getString("right"));
    }
}
