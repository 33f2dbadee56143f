/*
 * Shows a response as a page when its content type is an HTML text type and its body contains an
 * html tag, and otherwise declines the jump. The scroll position lives in the jump state under
 * "html.scroll". createView restores it, and cancelDownloadingResources saves the current one
 * before it destroys the view and clears the state.
 */
package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.FrameLoadingIndicator;
import com.ralnotor.troposphere.views.HtmlView;

import org.jsonmap.JSONObject;

/**
 * Controller that displays simple HTML pages to the user
 *
 */

@TroposphereController
public class HtmlController extends BaseController<FrameLoadingIndicator> {
    private HtmlView htmlView;

    public HtmlController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void createView() {
        view = inflate(R.layout.simple_html);
        htmlView = (HtmlView) view.findViewById(R.id.html);

        Integer scroll = (Integer) Utils.getFromMap("html.scroll", jumpState);
        if (scroll != null)
            htmlView.setScrollToRestore(scroll);
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        super.handleJump(response);
        if(isErrorResponse(response)) {
            return false;
        }

        // The match is case-insensitive: "text/html; charset=utf-8" matches, while
        // "application/xhtml+xml" does not.
        if (response.getContentType().toLowerCase().matches("text/.*?html.*")) {
            String data = response.getStringValue();
            // Only "<html" and "<HTML" are checked, so a page starting with "<Html" is declined.
            if(data.contains("<html") || data.contains("<HTML")) {
                // The jump state is stored before checkView, so a newly created view can read the
                // saved scroll position.
                jumpState = response.state;
                checkView();
                htmlView.loadDataWithBaseUrl(response.getLocation(), data);
                return true;
            }
        }

        return false;
    }

    @Override
    public void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        // Saved before destroyView and before the fields are cleared, while the view and jump
        // state still exist.
        saveScrollPosition();

        destroyView(view);

        view = null;
        htmlView = null;
        jumpState = null;
    }

    private void saveScrollPosition(){
        if (jumpState != null && htmlView != null) {
            JSONObject html = (JSONObject)jumpState.get("html");
            if (html == null) {
                html = new JSONObject();
                jumpState.put("html", html);
            }

            html.put("scroll", htmlView.getScrollY());
        }
    }
}
