/*
 * Runnable that, when run, cancels the recognizer of the SpeechKitInstance it was built with.
 */
package com.lansalix.engine.core;

final class CancelTask implements Runnable {
    private SpeechKitInstance speechKit;

    CancelTask(SpeechKitInstance speechKit) {
        this.speechKit = speechKit;
    }

    public final void run() {
        speechKit.recognizer.cancel();
    }
}
