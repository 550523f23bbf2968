package org.springframework.tsf.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.tsf.core.annotation.EnableTsfScheduling;
import org.springframework.tsf.core.annotation.TsfScheduled;

class TsfSchedulingFallbackTests {

    static final CountDownLatch ran = new CountDownLatch(3);
    static final AtomicInteger runs = new AtomicInteger();
    static final AtomicReference<String> thread = new AtomicReference<>();

    @Test
    void tsfTaskSchedulerRunsTasksWhenNoConfigurerSetsOneUntilTheContextCloses() throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Tasks.class)) {
            assertTrue(ran.await(10, TimeUnit.SECONDS));
            assertTrue(thread.get().matches("task-schedule-\\d+"), thread.get());
        }
        final int afterClose = runs.get();
        Thread.sleep(100);
        assertEquals(afterClose, runs.get());
    }

    @Configuration
    @EnableTsfScheduling
    static class Tasks {
        @TsfScheduled(fixedRate = 10)
        void run() {
            thread.set(Thread.currentThread().getName());
            runs.incrementAndGet();
            ran.countDown();
        }
    }
}
