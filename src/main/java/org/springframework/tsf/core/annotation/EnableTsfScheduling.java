package org.springframework.tsf.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;
import org.springframework.tsf.core.config.TsfSchedulingConfiguration;

/**
 * Enables the processing of {@link TsfScheduled} methods.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(TsfSchedulingConfiguration.class)
public @interface EnableTsfScheduling {
}
