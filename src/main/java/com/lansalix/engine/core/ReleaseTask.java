/*
 * Runnable that stops the kit's recognizer and then releases the Session inside each holder it
 * takes from the kit's session list.
 */
package com.lansalix.engine.core;

final class ReleaseTask implements Runnable {
    private SpeechKitInstance speechKit;

    ReleaseTask(SpeechKitInstance speechKit) {
        this.speechKit = speechKit;
    }

    public final void run() {
        speechKit.recognizer.stop();
        // The list size is read once and next is called exactly that many times.
        int count = speechKit.sessions.size();
        for (int i = 0; i < count; i++)
            ((SessionHolder) speechKit.sessions.next()).getSession().release();

    }
}
