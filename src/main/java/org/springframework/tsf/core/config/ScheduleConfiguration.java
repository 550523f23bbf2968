package org.springframework.tsf.core.config;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.tsf.core.context.TsfCoreContextHolder;

/**
 * <p>
 * {@code @Scheduled} 默认配置
 */
@Configuration
@EnableScheduling
public class ScheduleConfiguration implements SchedulingConfigurer, DisposableBean {

    private ScheduledExecutorService scheduler;

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        // All @Scheduled tasks share this pool of 10 threads in place of the default single
        // thread.
        scheduler = taskExecutor();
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

    public ScheduledExecutorService taskExecutor() {
        // clears the TSF context after each task so it does not leak to the next run on the same thread
        return new ScheduledThreadPoolExecutor(10) {
            @Override
            protected void afterExecute(final Runnable r, final Throwable t) {
                // afterExecute also runs when the task threw, so the context is cleared on failure
                // as well.
                super.afterExecute(r, t);
                TsfCoreContextHolder.remove();
            }
        };
    }

}
