package com.ralnotor.troposphere.cache;

/** Database work of a caller's own, run on DBThread with DBThread.makeAction. */
public interface DBAction {
    /**
     * The holder carries the caller's parameters in and the result back.
     */
    void run(WebCacheSQLiteHelper.DBParamHolder holder);
}
