/*
 * Provides a bounded thread pool executor bean named tsfThreadPoolTaskExecutor, which is built and
 * initialized inside its factory method.
 */
package org.springframework.tsf.core.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
public class TsfTaskExecutorConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(TsfTaskExecutorConfiguration.class);

    @Bean("tsfThreadPoolTaskExecutor")
    public TaskExecutor tsfThreadPoolTaskExecutor() {
        logger.debug("start tsf thread pool task executor");
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Extra threads start only once the queue is full. With 5 busy threads the next 30 tasks
        // queue and the 36th starts a sixth thread. When 10 threads are busy and 30 tasks are
        // queued, further submissions are rejected.
        executor.setCorePoolSize(5);
        executor.setMaxPoolSize(10);
        executor.setQueueCapacity(30);
        executor.setThreadNamePrefix("tsf-task-executor-thread-");
        executor.initialize();
        logger.debug("tsf thread pool task executor initialized");
        return executor;
    }
}
