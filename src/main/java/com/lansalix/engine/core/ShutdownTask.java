/*
 * Runnable without state that calls Dispatcher.shutdown when run.
 */
package com.lansalix.engine.core;

import unnamed.Dispatcher;

final class ShutdownTask implements Runnable {
    
    public final void run() {
        Dispatcher.shutdown();
    }
}
