/*
 * Runs ScheduledTask instances on one shared single-thread scheduled executor, so tasks run one at
 * a time, off the caller's thread. executeDelayed stores the returned future on the task, and
 * removeCallbacks cancels through that stored future. Only tasks scheduled with executeDelayed can
 * be cancelled this way, because execute never sets a future.
 */
package app.executor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The singleton executor class for executing {@link ScheduledTask} task.
 */
public class TaskExecutor {


    /**
     * Holder-class idiom: the JVM creates the instance the first time getInstance touches this
     * class, and it does so only once even when calls run concurrently.
     */
    public static class SingletonHolder {
        private static final TaskExecutor singleton = new TaskExecutor();

        private SingletonHolder() {

        }
    }

    public static TaskExecutor getInstance() {
        return SingletonHolder.singleton;
    }

    private ScheduledExecutorService singleScheduledExecutor = Executors.newSingleThreadScheduledExecutor();

    private TaskExecutor() {

    }

    /**
     * Execute a scheduled task immediately
     *
     * @param scheduledTask task instance
     */
    public final void execute(ScheduledTask scheduledTask) {
        singleScheduledExecutor.execute(scheduledTask);
    }

    /**
     * Execute a scheduled task delayed
     *
     * @param scheduledTask task instance
     * @param duration      delay duration in millisecond
     */
    public final ScheduledFuture executeDelayed(ScheduledTask scheduledTask, long duration) {
        ScheduledFuture scheduledFuture = singleScheduledExecutor.schedule(scheduledTask, duration, TimeUnit.MILLISECONDS);
        scheduledTask.setScheduledFuture(scheduledFuture);
        return scheduledFuture;
    }

    /**
     * Stop executing task.
     */
    public final void removeCallbacks(ScheduledTask scheduledTask) {
        if (scheduledTask.getScheduledFuture() != null) {
            // Passing false lets a run that has already started finish, so only a pending run is
            // stopped. Clearing the field makes a repeat call do nothing.
            scheduledTask.getScheduledFuture().cancel(false);
            scheduledTask.setScheduledFuture(null);
        }
    }

    public ScheduledExecutorService getSingleScheduledExecutor() {
        return singleScheduledExecutor;
    }

    /**
     * Tasks already submitted stay on the previous executor, and nothing here shuts that executor
     * down.
     */
    public void setSingleScheduledExecutor(ScheduledExecutorService singleScheduledExecutor) {
        this.singleScheduledExecutor = singleScheduledExecutor;
    }
}
