/*
 * Checks that an exception escaping a thread after init is written as an error record and is still
 * passed on to the uncaught-exception handler installed before init.
 */
package com.tellanix.ghomelog;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CrashTest extends SdkTestBase {

    @Test
    public void uncaughtExceptionIsRecordedAndHandedOn() throws Exception {
        final AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // Installed before initSdk, so the test shows whether the handler in place at init still
        // receives the crash.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                handedOn.set(throwable);
            }
        });
        initSdk("/crash");

        final IllegalStateException crash = new IllegalStateException("crash in worker");
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw crash;
            }
        });
        worker.start();
        // The handler runs on the worker before it dies, so after join it has already run.
        worker.join();

        assertSame(crash, handedOn.get());
        // awaitRecord polls the server because the error upload happens asynchronously.
        String info = awaitRecord("/crash", "os_name", "Android").getString("crashinfo");
        assertTrue(info.startsWith("java.lang.IllegalStateException: crash in worker"));
    }
}
