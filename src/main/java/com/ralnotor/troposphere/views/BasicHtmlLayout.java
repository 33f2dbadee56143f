/*
 * Loading-indicator frame that holds two HtmlView children, a main page and a navbar, found by id
 * once inflation is done. Callers reach both through the getters and can resize the navbar from a
 * dimension string.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.utils.Utils;

public class BasicHtmlLayout extends FrameLoadingIndicator {

    private HtmlView htmlView;
    private HtmlView navbarView;

    public BasicHtmlLayout(Context context) {
        super(context);
    }

    public BasicHtmlLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BasicHtmlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // The children exist only after inflation, so the getters and setNavbarHeight return or
        // touch null before this has run.
        super.onFinishInflate();
        htmlView = (HtmlView) findViewById(R.id.html);
        navbarView = (HtmlView) findViewById(R.id.navbar);
    }

    public void setNavbarHeight(String height) {
        // The string is converted to pixels by Utils.dpxString2px and set as the navbar's fixed
        // layout height.
        int heightPx = Utils.dpxString2px(height);
        ViewGroup.LayoutParams params = navbarView.getLayoutParams();
        params.height = heightPx;
        navbarView.setLayoutParams(params);
    }

    public HtmlView getNavbarView() {
        return navbarView;
    }

    public HtmlView getHtmlView() {
        return htmlView;
    }
}
