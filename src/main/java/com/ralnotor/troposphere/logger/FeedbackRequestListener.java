package com.ralnotor.troposphere.logger;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.NavigationManager;

/** Hands the result of a feedback request on to the listener of the action that asked for it. */
public class FeedbackRequestListener implements WebCache.AsyncRequestListener {
    /**
     * May be null: each callback checks it, and the results are then dropped.
     */
    private final NavigationManager.ActionRequestListener actionListener;

    public FeedbackRequestListener(NavigationManager.ActionRequestListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * The response is passed on unchanged, in both cases.
     */
    @Override
    public void requestFinished(CacheResponse response) {
        if (actionListener != null) {
            actionListener.requestFinished(response);
        }
    }

    @Override
    public void requestFailed(CacheResponse response) {
        if (actionListener != null) {
            actionListener.requestFailed(response);
        }
    }
}
