package com.obs.desktopclient;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** ThrottledExecutor starts a thread for each task it is given, though its core size is 0. */
public class ThrottledExecutorTest {

    @Test
    public void runsQueuedTasksSideBySide() throws Exception {
        ThrottledExecutor executor = new ThrottledExecutor(0, 10, 1L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), Executors.defaultThreadFactory());
        final CountDownLatch started = new CountDownLatch(3);
        final CountDownLatch release = new CountDownLatch(1);
        try {
            for (int i = 0; i < 3; i++) {
                executor.execute(new Runnable() {
                    public void run() {
                        started.countDown();
                        try {
                            release.await();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                });
            }
            // a plain pool of core size 0 would run them one after another, so never all three at once
            assertTrue(started.await(5, TimeUnit.SECONDS));
        } finally {
            release.countDown();
            executor.shutdown();
        }
    }
}
