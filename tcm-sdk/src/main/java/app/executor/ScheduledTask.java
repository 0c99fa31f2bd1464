package app.executor;

import java.util.concurrent.ScheduledFuture;

/**
 * Scheduled task executing by {@link TaskExecutor} in singleton thread.
 */
public abstract class ScheduledTask implements Runnable {
    /**
     * Set by executeDelayed and cleared by removeCallbacks; execute() never sets it.
     */
    private ScheduledFuture scheduledFuture;

    public ScheduledFuture getScheduledFuture() {
        return scheduledFuture;
    }

    public void setScheduledFuture(ScheduledFuture scheduledFuture) {
        this.scheduledFuture = scheduledFuture;
    }
}
