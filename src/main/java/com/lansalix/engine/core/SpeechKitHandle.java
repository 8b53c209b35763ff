package com.lansalix.engine.core;

/**
 * Public handle that forwards release and cancel to the wrapped instance.
 */
public final class SpeechKitHandle extends SpeechKitBase {
    private SpeechKitInstance instance;

    
    public final void release() {
        instance.release();
    }

    public final void cancel() {
        instance.cancel();
    }
}
