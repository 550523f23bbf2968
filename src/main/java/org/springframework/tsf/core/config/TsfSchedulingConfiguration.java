/*
 * Declares infrastructure-role beans for TSF scheduling: a dedicated task scheduler named
 * tsfTaskScheduler, and the TsfScheduledAnnotationBeanPostProcessor under the bean name held in
 * TsfScheduleConst.
 */
package org.springframework.tsf.core.config;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Role;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.tsf.core.consts.TsfScheduleConst;
import org.springframework.tsf.core.scheduling.TsfScheduledAnnotationBeanPostProcessor;
import org.springframework.tsf.core.util.NamedThreadFactory;

@Configuration
@Role(BeanDefinition.ROLE_INFRASTRUCTURE)
public class TsfSchedulingConfiguration {

    @Bean(name = "tsfTaskScheduler")
    public TaskScheduler tsfTaskScheduler() {
        ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
        // With ten threads, at most ten scheduled tasks run at once; an eleventh task that falls
        // due waits for a free thread.
        threadPoolTaskScheduler.setPoolSize(10);
        threadPoolTaskScheduler.setThreadFactory(new NamedThreadFactory("task-schedule"));
        return threadPoolTaskScheduler;
    }

    /**
     * The infrastructure role marks this processor as framework support rather than an application
     * bean.
     */
    @Bean(name = TsfScheduleConst.TSF_SCHEDULED_ANNOTATION_PROCESSOR_BEAN_NAME)
    @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
    public TsfScheduledAnnotationBeanPostProcessor tsfScheduledAnnotationProcessor() {
        return new TsfScheduledAnnotationBeanPostProcessor();
    }

}
