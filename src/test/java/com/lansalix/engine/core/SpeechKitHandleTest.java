/*
 * Checks the lifecycle of a SpeechKitHandle and the output of SpeechKitLog under Robolectric,
 * whose ShadowLog captures android.util.Log calls. Each test builds a kit over a Recognizer and
 * two Sessions, then calls cancel or release. Before asserting on the flags and on the log lines
 * tagged "SpeechKit", a test calls dispatcherThread to wait until the Dispatcher's queue has
 * drained. LogConfig.omitClassName is static, so an @After hook restores it for the next test.
 */
package com.lansalix.engine.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Log;

import com.lansalix.engine.core.log.SpeechKitLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import unnamed.Dispatcher;
import unnamed.LogConfig;
import unnamed.Recognizer;
import unnamed.Session;

@RunWith(RobolectricTestRunner.class)
public class SpeechKitHandleTest {
    private final Recognizer recognizer = new Recognizer();
    private final Session first = new Session();
    private final Session second = new Session();
    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh kit. create is
     * called here with a recognizer and then zero or more sessions.
     */
    private final SpeechKitHandle kit = SpeechKitHandle.create(recognizer, first, second);

    @After
    public void logWithClassNames() {
        LogConfig.omitClassName = false;
    }

    @Test
    public void releaseFreesAllThenShutsDispatcherDown() throws Exception {
        Thread dispatcher = dispatcherThread();
        kit.release();
        // The join is capped at 5 s, so a dispatcher that never ends fails the next assertion
        // instead of hanging the run.
        dispatcher.join(5000);
        assertFalse("the dispatcher thread ends after the tasks", dispatcher.isAlive());
        assertTrue(recognizer.isStopped());
        assertTrue(first.isReleased() && second.isReleased());
        // Release stops the recognizer; it does not cancel it.
        assertFalse(recognizer.isCancelled());
        assertEquals(List.of("I SpeechKitInstance: Releasing SpeechKit instance"), logs());

        ShadowLog.clear();
        // A second release only logs a warning: it frees nothing and throws nothing.
        kit.release();
        assertEquals(List.of("W SpeechKitInstance: SpeechKit instance already released"), logs());

        // A kit made after a release posts to a new dispatcher thread.
        Recognizer next = new Recognizer();
        // This cancel goes to the executor that the first post after the shutdown created.
        SpeechKitHandle.create(next).cancel();
        // dispatcherThread's task is queued behind cancel's task, so next is already cancelled
        // when the method returns.
        assertNotSame(dispatcher, dispatcherThread());
        assertTrue(next.isCancelled());
    }

    @Test
    public void cancelRunsOnDispatcherUntilReleased() throws Exception {
        kit.cancel();
        // Waits for cancel's task, which was posted first, before the flag is checked.
        dispatcherThread();
        assertTrue(recognizer.isCancelled());
        assertFalse(first.isReleased());

        kit.release();
        // Clears the log lines from release, so only the error line from cancel is left.
        ShadowLog.clear();
        try {
            kit.cancel();
            fail("cancel after release");
        } catch (IllegalStateException expected) {
            assertEquals("SpeechKit instance is released", expected.getMessage());
        }
        // This error line has no "SpeechKitInstance: " prefix, unlike the lines from release.
        assertEquals(List.of("E SpeechKit instance is released"), logs());
    }

    @Test
    public void logPrefixesCallerClassUnlessOmitted() {
        Throwable cause = new RuntimeException();
        SpeechKitLog.warn(this, "w");
        SpeechKitLog.error(this, "e");
        SpeechKitLog.errorWithCause(this, "c", cause);
        SpeechKitLog.info(null, "no caller");
        LogConfig.omitClassName = true;
        SpeechKitLog.info(this, "omitted");
        assertEquals(List.of("W SpeechKitHandleTest: w", "E SpeechKitHandleTest: e", "E SpeechKitHandleTest: c",
                "I no caller", "I omitted"), logs());
        // Index 2 is the entry from errorWithCause, and it carries the same Throwable that was
        // passed in.
        assertEquals(cause, ShadowLog.getLogsForTag("SpeechKit").get(2).throwable);
    }

    /** Waits for the tasks posted so far and returns the thread that ran them. */
    private static Thread dispatcherThread() throws InterruptedException {
        // The array and the latch hand the task's thread back to the test. countDown before await
        // also makes the write to thread[0] visible to this thread.
        final Thread[] thread = new Thread[1];
        final CountDownLatch done = new CountDownLatch(1);
        Dispatcher.post(new Runnable() {
            public void run() {
                thread[0] = Thread.currentThread();
                done.countDown();
            }
        });
        // Fails after 5 s instead of hanging if the dispatcher is stuck.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return thread[0];
    }

    private static List<String> logs() {
        List<String> lines = new ArrayList<String>();
        // item.type is the android.util.Log priority, from VERBOSE 2 to ERROR 6, so charAt picks
        // the priority's letter. For example, WARN is 5, and index 5 is 'W'. The first two
        // characters only pad indexes 0 and 1.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SpeechKit"))
            lines.add("??VDIWE".charAt(item.type) + " " + item.msg);
        return lines;
    }
}
