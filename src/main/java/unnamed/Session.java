/*
 * Records release as a one-way volatile flag that any thread can read.
 */
package unnamed;

public final class Session {
    private volatile boolean released;

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
