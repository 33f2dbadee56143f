/*
 * Shows error pages in an HtmlView and registers itself as the navigation manager's error handler
 * when constructed. Errors can arrive on any thread and are moved to the UI thread. Their HTML
 * comes from getErrorString once the error template is loaded; if it isn't loaded yet, it is
 * fetched first and the error is shown again when it arrives. A jump to this controller closes any
 * modal and shows the response in the main view, and in modal mode back presses reload the current
 * history entry.
 */
package com.ralnotor.troposphere.core.controllers;

import android.view.View;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.interfaces.ErrorHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.logging.TropoLogger;
import com.ralnotor.troposphere.views.HtmlView;

/**
 * Controller that displays an error HTML page.
 */

@TroposphereController
public class ErrorController extends BaseController<HtmlView> implements ErrorHandler, BackHandler {

    public ErrorController(NavigationManager manager) {
        super(manager);
        // Registering in the constructor lets errors reach this controller before init has run.
        manager.setErrorHandler(this);
    }

    @Override
    public void init() throws Exception {
        basePath = "error_controller";
        // Starts loading the template with no error attached, so it is usually ready before the
        // first error arrives.
        requestErrorTemplate(null, false);
    }

    @Override
    protected void createView() {
        view = new HtmlView(this);
        view.setLayerType(View.LAYER_TYPE_NONE);
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        super.handleJump(response);
        manager.getLayoutManager().removeModal();
        showError(response);
        return false;
    }

    @Override
    public void showError(String html) {
        showError(html, false);
    }

    public void showError(String html, boolean modal) {
        // The template URL is the base, so relative references in the error HTML resolve against
        // it.
        view.loadDataWithBaseUrl(errorTemplateURL, html);
        if (modal)
            manager.getLayoutManager().replaceModal(view);
        else
            manager.getLayoutManager().setMainView(view);
    }

    @Override
    public void showError(CacheResponse response) {
        showError(response, false);
    }

    @Override
    public void showError(final CacheResponse response, final boolean modal) {
        // View and layout changes must run on the UI thread, so calls from other threads are
        // posted to the activity handler.
        if (Utils.isUiThread())
            showErrorInternal(response, modal);
        else
            TroposphereActivity.handler.post(() -> showErrorInternal(response, modal));
    }

    private void showErrorInternal(CacheResponse response, boolean modal) {
        checkView();

        new Exception().printStackTrace();

        // In modal mode this controller takes over back presses, which go to backPressed.
        if (manager.getLayoutManager().isModalMode())
            getActivity().setBackHandler(this);

        // Without a template, fetch it first; the error is shown once it arrives
        if (errorTemplate == null) {
            requestErrorTemplate(response, modal);
        } else {
            String html = getErrorString(response);
            showError(html, modal);
        }
    }

    private void requestErrorTemplate(final CacheResponse errorResponse, final boolean modal) {
        // While the template is still loading, each error that arrives starts its own fetch. When
        // a fetch succeeds, the error is shown again through showError, as a modal when it came as
        // one.
        if(errorTemplate == null) {
            WebCache.getInstance().get(errorTemplateURL, new WebCache.AsyncRequestAdapter() {
                @Override
                public void requestFinished(CacheResponse response) {
                    errorTemplate = response.getStringValue();
                    if (errorResponse != null) {
                        showError(errorResponse, modal);
                    }
                }

                @Override
                public void requestFailed(CacheResponse response) {
                    TropoLogger.e(TAG, "Unable to fetch error template.");
                    // A failed fetch is reported as a configuration error with its status code,
                    // and the pending error is not shown.
                    Config.showConfigError(new Exception("Unable to fetch error template [" + response.getStatusCode() + "]"));
                }
            });
        }
    }

    @Override
    public void backPressed() {
        manager.handleUrl("http://troposphere/history/current");
    }
}
