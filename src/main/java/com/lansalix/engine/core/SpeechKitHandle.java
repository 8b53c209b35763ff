package com.lansalix.engine.core;

import unnamed.Recognizer;
import unnamed.Session;

/**
 * Public handle that forwards release and cancel to the wrapped instance.
 */
public final class SpeechKitHandle extends SpeechKitBase {
    private SpeechKitInstance instance;

    private SpeechKitHandle(SpeechKitInstance instance) {
        this.instance = instance;
    }

    /**
     * Makes a new kit over the recognizer and the sessions; it becomes the current one.
     */
    public static SpeechKitHandle create(Recognizer recognizer, Session... sessions) {
        return new SpeechKitHandle(new SpeechKitInstance(recognizer, sessions));
    }
    
    public final void release() {
        instance.release();
    }

    public final void cancel() {
        instance.cancel();
    }
}
