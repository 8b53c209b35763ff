/*
 * Runs work on one single-thread executor that is created lazily and held in static state shared
 * by all callers. Both methods lock the class, so post never uses an executor that shutdown is
 * retiring. Tasks posted to one executor run in posting order.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the posted tasks one at a time, in the order posted, on a thread of its own.
 */
public final class Dispatcher {
    private static ExecutorService executor;

    public static synchronized void post(Runnable task) {
        // A post after shutdown starts a new thread.
        if (executor == null)
            executor = Executors.newSingleThreadExecutor();
        executor.execute(task);
    }

    /**
     * Lets the tasks already posted finish and then ends the thread. It does not wait, so a
     * posted task may call it.
     */
    public static synchronized void shutdown() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }
}
