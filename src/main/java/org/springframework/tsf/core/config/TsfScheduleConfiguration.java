package org.springframework.tsf.core.config;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.tsf.core.annotation.EnableTsfScheduling;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.scheduling.TsfSchedulingConfigurer;
import org.springframework.tsf.core.util.NamedThreadFactory;

/**
 * <p>
 * {@code @TsfScheduled} 默认配置
 */
@Configuration
@EnableTsfScheduling
public class TsfScheduleConfiguration implements TsfSchedulingConfigurer, DisposableBean {

    private ScheduledExecutorService scheduler;

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        // All @TsfScheduled tasks share this pool of 10 threads, which NamedThreadFactory names
        // with "schedule".
        scheduler = tsfTaskExecutor();
        taskRegistrar.setScheduler(scheduler);
    }

    /**
     * The registrar only shuts down a pool it created itself, so this one is released here.
     */
    @Override
    public void destroy() {
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
    }

    public ScheduledExecutorService tsfTaskExecutor() {
        // clears the TSF context after each task so it does not leak to the next run on the same thread
        return new ScheduledThreadPoolExecutor(10, new NamedThreadFactory("schedule")) {
            @Override
            protected void afterExecute(final Runnable r, final Throwable t) {
                // Runs after a failing task too, so a thrown exception does not keep the context
                // on the thread.
                super.afterExecute(r, t);
                TsfCoreContextHolder.remove();
            }
        };
    }

}
