package com.transsion.api;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds what the library's parts share: one executor for background work.
 */
public class ApiManager {
    /**
     * Created eagerly when the class loads, so no locking is needed.
     */
    private static final ApiManager instance = new ApiManager();

    /**
     * Cached pool: threads are created on demand with no upper bound and reused when idle, so a
     * submitted request never waits in a queue.
     */
    private final ExecutorService globalExecutorService = Executors.newCachedThreadPool();

    public static ApiManager getInstance() {
        return instance;
    }

    public ExecutorService getGlobalExecutorService() {
        return globalExecutorService;
    }
}
