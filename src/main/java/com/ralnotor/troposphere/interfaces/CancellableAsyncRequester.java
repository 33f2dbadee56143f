package com.ralnotor.troposphere.interfaces;

/** Something whose resource downloads can be cancelled. */
public interface CancellableAsyncRequester {
    /**
     * Returns nothing, so callers cannot tell whether anything was cancelled.
     */
    void cancelDownloadingResources();
}
