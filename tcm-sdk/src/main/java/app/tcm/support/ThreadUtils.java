/*
 * Runs each runnable on one shared cached pool, so submitted tasks may run at the same time.
 */
package app.tcm.support;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void executeInBackground(Runnable runnable) {
        executor.execute(runnable);
    }
}
