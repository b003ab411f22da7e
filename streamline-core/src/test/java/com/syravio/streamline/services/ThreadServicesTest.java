/*
 * Checks the shared scheduled pool of ThreadServices. Work can be submitted to it before init,
 * init sets its core size, and tasks can be scheduled by a delay or by a date. It also checks that
 * await sleeps for the given time and gives a separate result when the thread is interrupted.
 */
package com.syravio.streamline.services;

import static org.junit.Assert.*;

import java.util.*;
import java.util.concurrent.*;
import org.junit.Test;

public class ThreadServicesTest {

    private static TimerTask task(CountDownLatch latch) {
        return new TimerTask() {
            public void run() { latch.countDown(); }
        };
    }

    @Test
    public void runsTasksOnThePoolAndSchedulesAfterInit() throws Exception {
        // The pool already accepts work before init has been called.
        assertEquals("done", ThreadServices.getStpe().submit(() -> "done").get(2, TimeUnit.SECONDS));

        ThreadServices.init(4);
        CountDownLatch ran = new CountDownLatch(2);
        // One task is scheduled by a delay of 20 ms and the next by an absolute date; the latch
        // opens only when both have run.
        ThreadServices.scheduleSingleTask(task(ran), 20);
        ThreadServices.scheduleSingleTask(task(ran), new Date(System.currentTimeMillis() + 20));
        assertTrue(ran.await(2, TimeUnit.SECONDS));
        assertEquals(4, ThreadServices.getStpe().getCorePoolSize());
    }

    @Test
    public void awaitWaitsTheTimeOrReportsAnInterrupt() {
        long start = System.nanoTime();
        // 0 means the full 50 ms passed; 45 ms is allowed to cover timer granularity.
        assertEquals(0, ThreadServices.await(50));
        assertTrue(System.nanoTime() - start >= 45_000_000L);
        Thread.currentThread().interrupt();
        // With the interrupt flag already set, await returns -1 at once, and the flag is cleared
        // afterwards.
        assertEquals(-1, ThreadServices.await(1000));
        assertFalse(Thread.interrupted());
    }
}
