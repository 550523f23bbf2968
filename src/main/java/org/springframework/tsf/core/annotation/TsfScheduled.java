package org.springframework.tsf.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method to be run by the TSF scheduler, as Spring's {@code @Scheduled} does; the TSF
 * context is removed after each run.
 */
@Target({ElementType.METHOD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface TsfScheduled {

    /**
     * A cron expression; empty when unused.
     */
    String cron() default "";

    /**
     * Milliseconds between the end of one run and the start of the next; -1 when unused.
     */
    long fixedDelay() default -1;

    /**
     * Milliseconds between the starts of runs; -1 when unused.
     */
    long fixedRate() default -1;
}
