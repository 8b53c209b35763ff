/*
 * Keeps the current speech kit as a static singleton. Each constructor call wraps the given
 * sessions in holders and, under instanceLock, replaces whatever instance was current. release
 * acts only on the current instance: it marks it released, posts a ReleaseTask and then a
 * ShutdownTask to Dispatcher, in that order, and clears the singleton. cancel posts a CancelTask,
 * unless the instance is already released, in which case it logs and throws IllegalStateException.
 */
package com.lansalix.engine.core;

import com.lansalix.engine.core.log.SpeechKitLog;

import unnamed.Dispatcher;
import unnamed.Recognizer;
import unnamed.Session;
import unnamed.SessionList;

final class SpeechKitInstance {
    /**
     * Null after release, and replaced by every later constructor call, so it refers to at most
     * one live kit.
     */
    private static SpeechKitInstance instance;
    private static Object instanceLock = new Object();
    private static Object lock = new Object();
    SessionList sessions;
    Recognizer recognizer;
    private boolean released;

    /**
     * The new instance becomes the current singleton, holding the recognizer and the sessions.
     */
    SpeechKitInstance(Recognizer recognizer, Session[] sessions) {
        this.recognizer = recognizer;
        this.sessions = new SessionList();
        // An empty array gives an empty list, and ReleaseTask then only stops the recognizer.
        for (int i = 0; i < sessions.length; i++)
            this.sessions.add(new SessionHolder(sessions[i]));
        synchronized (instanceLock) {
            instance = this;
        }
    }
    
    static final void throwReleased() {
        logAndThrow(new IllegalStateException("SpeechKit instance is released"));
    }

    private static void logAndThrow(RuntimeException runtimeException) {
        SpeechKitLog.error(null, runtimeException.getMessage());
        throw runtimeException;
    }

    private void releaseResources() {
        released = true;
        Dispatcher.post(new ReleaseTask(this));
    }

    public final void release() {
        synchronized (instanceLock) {
            // An instance that a newer one has replaced, or that was already released, fails this
            // check, so it only logs a warning and posts nothing.
            if (this == instance) {
                SpeechKitLog.info(this, "Releasing SpeechKit instance");
                releaseResources();
                instance = null;
                Dispatcher.post(new ShutdownTask());
            } else {
                SpeechKitLog.warn(this, "SpeechKit instance already released");
            }
        }
    }

    public final void cancel() {
        synchronized (instanceLock) {
            if (released) {
                // throwReleased always throws, so a released kit never posts a CancelTask.
                throwReleased();
            }
            Dispatcher.post(new CancelTask(this));
        }
    }
}
