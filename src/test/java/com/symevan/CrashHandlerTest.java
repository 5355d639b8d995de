/*
 * Checks that CrashHandler, installed as the default uncaught-exception handler, shows an alert
 * dialog with the exception text and then tries to exit. ExitGuard turns that exit into a
 * SecurityException and counts it, so the JVM running the tests keeps going. The exception then
 * lands in the crashing thread's own empty handler instead of the default one. The test polls
 * Robolectric for the latest alert dialog, then joins the thread and expects exactly one held-back
 * exit.
 */
package com.symevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    /** Holds back the crash handler's exit (status 10) and notes it; everything else is allowed. */
    @SuppressWarnings("removal")
    static final class ExitGuard extends SecurityManager {
        /**
         * Atomic because the crashing thread increments it while the test thread reads it.
         */
        final AtomicInteger exits = new AtomicInteger();

        @Override
        public void checkExit(int status) {
            if (status == 10) {
                exits.incrementAndGet();
                throw new SecurityException("exit held back by the test");
            }
        }

        /**
         * Empty so every other permission check passes; without this override the inherited check
         * could refuse actions the test framework needs.
         */
        @Override
        public void checkPermission(java.security.Permission permission) {
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void anUncaughtExceptionShowsTheReportAndEndsTheProcess() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Saved so the finally block can put the JVM-wide default back for later tests.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        ExitGuard guard = new ExitGuard();
        // Installed before the handler so the exit attempt is already guarded when the crash runs.
        System.setSecurityManager(guard);
        try {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(activity));
            // The thread calls the default handler directly instead of throwing, so CrashHandler
            // runs off the test thread with an IllegalStateException whose message is boom.
            Thread crashing = new Thread(() -> Thread.getDefaultUncaughtExceptionHandler()
                    .uncaughtException(Thread.currentThread(), new IllegalStateException("boom")));
            // the held-back exit surfaces here, not in the crash handler again
            crashing.setUncaughtExceptionHandler((t, e) -> { });
            crashing.start();

            AlertDialog report = null;
            // The dialog appears asynchronously, so this polls up to 250 times at 20 ms, about 5
            // s, before giving up.
            for (int i = 0; i < 250 && report == null; i++) {
                Thread.sleep(20);
                report = ShadowAlertDialog.getLatestAlertDialog();
            }
            assertTrue(report != null && report.isShowing());
            // The message holds the exception's toString form, class name then message.
            assertTrue(org.robolectric.Shadows.shadowOf(report).getMessage().toString()
                    .contains("java.lang.IllegalStateException: boom"));

            // Gives the handler up to 30 s to reach its exit before the count is read.
            crashing.join(30000);
            assertEquals(1, guard.exits.get());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
