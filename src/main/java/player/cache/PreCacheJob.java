package player.cache;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Cancellation handle. The thread is non-null only while its task runs.
 */
public final class PreCacheJob {
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public volatile Thread thread;

    /** Sets the flag and interrupts the running thread, if any. */
    public void cancel() {
        cancelled.set(true);
        Thread running = thread;
        if (running != null) running.interrupt();
    }
}
