/*
 * Collects @TsfScheduled methods from each bean as it is initialized and queues them as tasks in
 * one ScheduledTaskRegistrar. Nothing runs until the owning context's refresh event. At that point
 * the configurers receive the registrar, a scheduler is chosen, and afterPropertiesSet starts
 * every queued task at once. Closing the context destroys the registrar. The registrar is the
 * state shared by these three phases.
 */
package org.springframework.tsf.core.scheduling;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.MethodIntrospector;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.scheduling.support.ScheduledMethodRunnable;
import org.springframework.tsf.core.annotation.TsfScheduled;
import org.springframework.util.StringUtils;

/**
 * Finds {@link TsfScheduled} methods on beans and schedules them in its own registrar once its
 * context is refreshed, after every {@link TsfSchedulingConfigurer} bean has configured it; the
 * {@code tsfTaskScheduler} bean is used when none of them sets a scheduler.
 */
public class TsfScheduledAnnotationBeanPostProcessor implements BeanPostProcessor, ApplicationContextAware,
        ApplicationListener<ContextRefreshedEvent>, DisposableBean {

    private static final Logger LOG = LoggerFactory.getLogger(TsfScheduledAnnotationBeanPostProcessor.class);

    /**
     * Shared between post-processing, which adds tasks to it, and the refresh listener, which
     * starts them.
     */
    private final ScheduledTaskRegistrar registrar = new ScheduledTaskRegistrar();

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        // Looks past any AOP proxy to the user class so that annotations declared there are found.
        final Class<?> targetClass = AopUtils.getTargetClass(bean);
        // Maps each method to its merged @TsfScheduled, which also finds it when used as a
        // meta-annotation. Methods whose lookup returns null are left out of the map.
        final Map<Method, TsfScheduled> methods = MethodIntrospector.selectMethods(targetClass,
                (MethodIntrospector.MetadataLookup<TsfScheduled>) method ->
                        AnnotatedElementUtils.findMergedAnnotation(method, TsfScheduled.class));
        // A bean with no such methods gets an empty map and passes through unchanged.
        methods.forEach((method, scheduled) -> {
            // Invokes the method on the bean as given, which may be a proxy, so advice still
            // applies. selectInvocableMethod maps the target-class method to one that can be
            // called on that object.
            final Runnable task = new ScheduledMethodRunnable(bean, AopUtils.selectInvocableMethod(method, bean.getClass()));
            // Each attribute that is set adds its own task. For example, @TsfScheduled(fixedDelay
            // = 10) adds one 10 ms fixed-delay task, a method with both cron and fixedDelay runs
            // on both schedules, and a method with all defaults is found but never scheduled.
            if (StringUtils.hasText(scheduled.cron())) {
                registrar.addCronTask(task, scheduled.cron());
            }
            // Zero counts as set, because only negative values such as the default -1 mean unused.
            if (scheduled.fixedDelay() >= 0) {
                registrar.addFixedDelayTask(task, scheduled.fixedDelay());
            }
            if (scheduled.fixedRate() >= 0) {
                registrar.addFixedRateTask(task, scheduled.fixedRate());
            }
            LOG.debug("tsf scheduled method found: {}.{}", beanName, method.getName());
        });
        // Returns the bean itself; no proxy is created.
        return bean;
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // Refreshes of child contexts reach this listener too; only its own context schedules.
        if (event.getApplicationContext() != applicationContext) {
            return;
        }
        final List<TsfSchedulingConfigurer> configurers =
                new ArrayList<>(applicationContext.getBeansOfType(TsfSchedulingConfigurer.class).values());
        // Configurers run in @Order or Ordered order, so a later one can replace a scheduler that
        // an earlier one set.
        AnnotationAwareOrderComparator.sort(configurers);
        for (final TsfSchedulingConfigurer configurer : configurers) {
            configurer.configureTasks(registrar);
        }
        // The tsfTaskScheduler bean is used only when no configurer set a scheduler. If no bean of
        // that name exists, getBean throws and the refresh fails.
        if (registrar.getScheduler() == null) {
            registrar.setTaskScheduler(applicationContext.getBean("tsfTaskScheduler", TaskScheduler.class));
        }
        // Starts every queued task now; before this point no @TsfScheduled method runs.
        registrar.afterPropertiesSet();
    }

    @Override
    public void destroy() {
        // Cancels the scheduled tasks when the context closes.
        registrar.destroy();
    }
}
