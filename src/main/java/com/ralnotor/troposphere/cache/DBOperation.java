package com.ralnotor.troposphere.cache;

import java.util.concurrent.Semaphore;

/** One piece of database work queued for DBThread; the caller waits on the semaphore. */
class DBOperation {
    final WebCacheSQLiteHelper.OperationType type;
    /**
     * The caller blocks on this until DBThread has run the operation.
     */
    final Semaphore s;
    /**
     * Holds the parameters going in and the value coming back.
     */
    final WebCacheSQLiteHelper.DBParamHolder holder;

    DBOperation(WebCacheSQLiteHelper.OperationType type, Semaphore s, WebCacheSQLiteHelper.DBParamHolder holder) {
        this.type = type;
        this.s = s;
        this.holder = holder;
    }
}
