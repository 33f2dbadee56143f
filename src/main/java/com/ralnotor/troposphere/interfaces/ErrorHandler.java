package com.ralnotor.troposphere.interfaces;

import com.ralnotor.troposphere.cache.CacheResponse;

/** Shows the error of a failed response, or an error page of its own. */
public interface ErrorHandler {
    /**
     * Only this form lets the caller choose a modal display.
     */
    void showError(CacheResponse response, boolean modal);

    void showError(CacheResponse response);

    void showError(String html);
}
