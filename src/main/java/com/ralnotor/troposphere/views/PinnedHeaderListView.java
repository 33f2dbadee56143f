/*
 * A ListView that draws an extra header view over its rows, with the header's title and position
 * chosen by an adapter that must implement PinnedHeaderAdapter. The header is measured and laid
 * out by this list but never added as a child; dispatchDraw paints it after the rows.
 * configureHeaderView asks the adapter for the state at a position, then hides the header, pins it
 * at the top, or shifts it up by the overlap with the first visible row. onLayout calls it with
 * the first visible position, and it is public so it can also be called from outside.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class PinnedHeaderListView extends ListView {

    public interface PinnedHeaderAdapter {
        enum PinnedHeaderState {
            PINNED_HEADER_GONE, PINNED_HEADER_VISIBLE, PINNED_HEADER_PUSHED_UP
        }

        PinnedHeaderState getPinnedHeaderState(int position);

        /**
         * Returning true clears mHeaderReady, which keeps the header from being drawn until the
         * next onLayout.
         */
        boolean configurePinnedHeader(TextView headerView, int position);
    }

    private View mHeaderView;
    private TextView mHeaderTitle;
    private int mHeaderViewWidth;
    private int mHeaderViewHeight;
    private PinnedHeaderAdapter mAdapter;
    /**
     * Set in onLayout and cleared when the adapter reports a change; the header is drawn only
     * while this is true.
     */
    private boolean mHeaderReady;
    private boolean mHeaderViewVisible;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinnedHeaderView(View view, int titleResId) {
        mHeaderView = view;

        if (mHeaderView != null) {
            mHeaderTitle = (TextView) mHeaderView.findViewById(titleResId);
            // Turns off the fading edge so the rows under the header are not faded.
            setFadingEdgeLength(0);
        }

        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Throws ClassCastException for an adapter that does not implement PinnedHeaderAdapter.
        mAdapter = (PinnedHeaderAdapter) adapter;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (mHeaderView != null) {
            // The title may wrap before measuring, so the header's measured height fits multi-line
            // text.
            mHeaderTitle.setSingleLine(false);
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            mHeaderViewWidth = mHeaderView.getMeasuredWidth();
            mHeaderViewHeight = mHeaderView.getMeasuredHeight();
        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        mHeaderReady = true;
        if (mHeaderView != null) {
            // Resets the header to the top before configureHeaderView may move it.
            mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    public void configureHeaderView(int position) {
        if (mHeaderView == null) return;
        PinnedHeaderAdapter.PinnedHeaderState headerState = mAdapter.getPinnedHeaderState(position);

        switch (headerState) {

            case PINNED_HEADER_GONE:
                mHeaderViewVisible = false;
                break;

            case PINNED_HEADER_VISIBLE:
                if (mAdapter.configurePinnedHeader(mHeaderTitle, position)) {
                    mHeaderReady = false;
                }
                if (mHeaderView.getTop() != 0) {
                    mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
                }
                mHeaderViewVisible = true;
                break;

            case PINNED_HEADER_PUSHED_UP:
                // Reads the first visible row, so this state assumes at least one child is on
                // screen.
                View firstView = getChildAt(0);
                int bottom = firstView.getBottom();
                int headerHeight = mHeaderView.getHeight();
                int y;
                // For example, if the first row's bottom is 30 and the header is 50 tall, y = -20
                // and the header slides up by the overlap; once the bottom reaches 50 or more, y
                // is 0.
                if (bottom < headerHeight) {
                    y = (bottom - headerHeight);
                } else {
                    y = 0;
                }
                if (mAdapter.configurePinnedHeader(mHeaderTitle, position)) {
                    mHeaderReady = false;
                }
                if (mHeaderView.getTop() != y) {
                    mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
                }
                mHeaderViewVisible = true;
                break;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderViewVisible && mHeaderReady) {
            // Drawn after the rows so it paints on top. Because it is not a child, it is only
            // drawn and receives no touch events.
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }

}
