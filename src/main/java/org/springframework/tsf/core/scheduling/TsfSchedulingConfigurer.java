/*
 * Callback for TsfScheduledAnnotationBeanPostProcessor, which calls every bean of this type once,
 * in order, before the @TsfScheduled tasks start.
 */
package org.springframework.tsf.core.scheduling;

import org.springframework.scheduling.config.ScheduledTaskRegistrar;

/**
 * Configures the registrar of {@code @TsfScheduled} tasks, for instance its scheduler. Kept apart
 * from Spring's SchedulingConfigurer so that Spring's own processor does not take it.
 */
public interface TsfSchedulingConfigurer {

    void configureTasks(ScheduledTaskRegistrar taskRegistrar);
}
