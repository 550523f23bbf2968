/*
 * Starts short-lived annotation contexts whose tasks fire every 10 ms, waits for three runs, and
 * reads the name of the last running thread to tell which scheduler ran them. Static fields carry
 * the latch, the worker thread and a run counter between the task beans and the test thread. They
 * are volatile or atomic because pool threads write them, and the latch is replaced on each call.
 */
package org.springframework.tsf.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.tsf.core.annotation.EnableTsfScheduling;
import org.springframework.tsf.core.annotation.TsfScheduled;
import org.springframework.tsf.core.config.ScheduleConfiguration;
import org.springframework.tsf.core.config.TsfScheduleConfiguration;

/**
 * {@code @TsfScheduled} in plain contexts, with and without a TsfSchedulingConfigurer, and the
 * end of ScheduleConfiguration's pool.
 */
class TsfSchedulingFallbackTests {

    static volatile CountDownLatch ran;
    static volatile Thread worker;
    static final AtomicInteger runs = new AtomicInteger();

    @Test
    void tsfTaskSchedulerRunsTasksWhenNoConfigurerSetsOne() throws Exception {
        assertEquals("task-schedule", threadPrefixOfRunsIn(Tasks.class));
    }

    @Test
    void tasksOfTheConfigurersSchedulerStopWhenTheContextCloses() throws Exception {
        assertEquals("schedule", threadPrefixOfRunsIn(TsfScheduleConfiguration.class, Tasks.class));
        // The count is read after try-with-resources has closed the context; sleeping for ten task
        // periods shows no further increments.
        final int afterClose = runs.get();
        Thread.sleep(100);
        assertEquals(afterClose, runs.get());
    }

    @Test
    void scheduledPoolThreadsEndWhenTheContextCloses() throws Exception {
        threadPrefixOfRunsIn(ScheduleConfiguration.class, SpringTasks.class);
        // Waits up to five seconds for the pool thread that last ran the @Scheduled task to end
        // after close.
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    private static String threadPrefixOfRunsIn(Class<?>... configurations) throws Exception {
        // A fresh latch per context, counted down once per task run.
        ran = new CountDownLatch(3);
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(configurations)) {
            assertTrue(ran.await(10, TimeUnit.SECONDS));
            // Strips a trailing -N thread counter, so task-schedule-3 compares as task-schedule.
            return worker.getName().replaceAll("-\\d+$", "");
        }
    }

    @Configuration
    @EnableTsfScheduling
    static class Tasks {
        @TsfScheduled(fixedRate = 10)
        void run() {
            worker = Thread.currentThread();
            runs.incrementAndGet();
            ran.countDown();
        }
    }

    @Configuration
    static class SpringTasks {
        @Scheduled(fixedRate = 10)
        void run() {
            worker = Thread.currentThread();
            ran.countDown();
        }
    }
}
