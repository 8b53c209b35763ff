/*
 * Records stop and cancel requests as one-way volatile flags, so other threads read the latest
 * value.
 */
package unnamed;

public final class Recognizer {
    private volatile boolean stopped;
    private volatile boolean cancelled;

    public void stop() {
        stopped = true;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
