/*
 * A synchronized FIFO queue. next removes and returns the oldest item, and LinkedList throws
 * NoSuchElementException when the queue is empty.
 */
package unnamed;

import java.util.LinkedList;

/**
 * The session holders of a kit, taken one by one in the order added.
 */
public final class SessionList {
    private LinkedList items = new LinkedList();

    public synchronized void add(Object item) {
        items.add(item);
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized Object next() {
        return items.removeFirst();
    }
}
