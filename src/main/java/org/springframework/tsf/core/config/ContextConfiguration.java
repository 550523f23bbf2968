/*
 * Wires the TSF request context into a Spring Boot application. It defines a TsfContext bean and a
 * Metadata bean filled from three environment properties. Nested configurations then activate only
 * when their library is on the classpath. Inbound traffic gets a servlet ContextFilter or, in
 * reactive web apps, a ContextWebFilter. Outbound RestTemplate, AsyncRestTemplate and Feign calls,
 * and Zuul or Spring Cloud Gateway routes, each get an interceptor or filter built from the same
 * shared Metadata bean plus an optional, lazily resolved list of ContextToHeaderInterceptor beans.
 */
package org.springframework.tsf.core.config;

import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.core.env.Environment;
import org.springframework.http.client.AsyncClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.tsf.core.TsfContext;
import org.springframework.tsf.core.consts.TsfConsulMetadataConstant;
import org.springframework.tsf.core.entity.Metadata;
import org.springframework.tsf.core.filter.ContextFilter;
import org.springframework.tsf.core.filter.ContextToHeaderInterceptor;
import org.springframework.tsf.core.filter.ContextWebFilter;
import org.springframework.tsf.core.filter.TsfAsyncRestTemplateInterceptor;
import org.springframework.tsf.core.filter.TsfContextScgFilter;
import org.springframework.tsf.core.filter.TsfFeignInterceptor;
import org.springframework.tsf.core.filter.TsfRestTemplateInterceptor;
import org.springframework.tsf.core.filter.TsfScgFilter;
import org.springframework.tsf.core.filter.TsfZuulFilter;
import org.springframework.web.client.AsyncRestTemplate;
import org.springframework.web.client.RestTemplate;

/**
 * <p>
 * Context 相关的配置类与相关拦截器
 */
@Configuration
public class ContextConfiguration {

    /**
     * A single TsfContext instance is shared by the whole application context, since beans are
     * singletons by default.
     */
    @Bean
    public TsfContext tsfContext() {
        return new TsfContext();
    }

    /**
     * The service's own metadata, sent as TSF-Metadata by every interceptor below.
     */
    @Bean
    public Metadata metadata(Environment environment) {
        final Metadata metadata = new Metadata();
        // Environment.getProperty returns null for an absent key, so any of the three ids is null
        // when its property is unset, and nothing here rejects that.
        metadata.setApplicationId(environment.getProperty(TsfConsulMetadataConstant.TSF_APPLICATION_ID));
        metadata.setGroupId(environment.getProperty(TsfConsulMetadataConstant.TSF_GROUP_ID));
        metadata.setNamespaceId(environment.getProperty(TsfConsulMetadataConstant.TSF_NAMESPACE_ID));
        return metadata;
    }

    @Configuration
    @ConditionalOnClass(name = "javax.servlet.Filter")
    static class TsfContextFilterConfig {
        @Bean
        public FilterRegistrationBean<ContextFilter> filterRegistrationBean(ContextFilter contextFilter) {
            // Listing all five dispatcher types makes the filter run on async, error, forward and
            // include dispatches as well, not only on the initial request.
            final FilterRegistrationBean<ContextFilter> filterRegistrationBean = new FilterRegistrationBean<>(contextFilter);
            // 注意顺序
            filterRegistrationBean.setDispatcherTypes(DispatcherType.ASYNC, DispatcherType.ERROR, DispatcherType.FORWARD,
                    DispatcherType.INCLUDE, DispatcherType.REQUEST);
            // ContextFilter.ORDER fixes where this filter sits among the other registered filters;
            // lower values run first.
            filterRegistrationBean.setOrder(ContextFilter.ORDER);
            return filterRegistrationBean;
        }

        @Bean
        public ContextFilter contextFilter() {
            return new ContextFilter();
        }
    }

    /**
     * Active only in a reactive web application whose classpath has WebFilter, so this bean is
     * never created in a servlet application.
     */
    @Configuration
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
    @ConditionalOnClass(name = "org.springframework.web.server.WebFilter")
    static class TsfContextWebFilterConfig {

        @Bean
        public ContextWebFilter contextWebFilter() {
            return new ContextWebFilter();
        }
    }

    @Configuration
    @ConditionalOnClass(RestTemplate.class)
    static class TsfRestTemplateConfig implements ApplicationContextAware {
        private ApplicationContext context;

        @Bean
        public TsfRestTemplateInterceptor tsfRestTemplateInterceptor(@Autowired Metadata metadata, @Autowired(required = false) @Lazy List<ContextToHeaderInterceptor> contextToHeaderInterceptorList) {
            return new TsfRestTemplateInterceptor(metadata, contextToHeaderInterceptorList);
        }

        @Bean
        BeanPostProcessor tsfRestTemplatePostProcessor(TsfRestTemplateInterceptor tsfRestTemplateInterceptor) {
            // getBeansOfType can itself create RestTemplate beans that did not exist yet; those
            // are patched here, because the post-processor is not registered in time to see them.
            final Map<String, RestTemplate> beans = context.getBeansOfType(RestTemplate.class);
            if (null != beans && !beans.isEmpty()) {
                for (final RestTemplate restTemplate : beans.values()) {
                    // The interceptor is appended to the template's own interceptor list, which is
                    // then set back on the template. A template whose list is null is skipped.
                    final List<ClientHttpRequestInterceptor> interceptors = restTemplate.getInterceptors();
                    if (null != interceptors && !interceptors.contains(tsfRestTemplateInterceptor)) {
                        interceptors.add(tsfRestTemplateInterceptor);
                        restTemplate.setInterceptors(interceptors);
                    }
                }
            }
            return new TsfRestTemplatePostProcessor(tsfRestTemplateInterceptor);
        }

        public static class TsfRestTemplatePostProcessor implements BeanPostProcessor {
            /**
             * The single interceptor instance shared with tsfRestTemplatePostProcessor; checking
             * contains() against it keeps the add from repeating.
             */
            private TsfRestTemplateInterceptor tsfRestTemplateInterceptor;

            TsfRestTemplatePostProcessor(TsfRestTemplateInterceptor tsfRestTemplateInterceptor) {
                this.tsfRestTemplateInterceptor = tsfRestTemplateInterceptor;
            }

            @Override
            public Object postProcessBeforeInitialization(Object bean, String beanName) {
                return bean;
            }

            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) {
                if (bean instanceof RestTemplate) {
                    final RestTemplate restTemplate = (RestTemplate) bean;
                    final List<ClientHttpRequestInterceptor> interceptors = restTemplate.getInterceptors();
                    if (null != interceptors && !interceptors.contains(tsfRestTemplateInterceptor)) {
                        interceptors.add(tsfRestTemplateInterceptor);
                        restTemplate.setInterceptors(interceptors);
                    }
                }
                return bean;
            }
        }

        @Override
        public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
            context = applicationContext;
        }
    }

    @Deprecated
    @Configuration
    @ConditionalOnClass(AsyncRestTemplate.class)
    static class TsfAsyncRestTemplateConfig implements ApplicationContextAware {
        private ApplicationContext context;

        @Bean
        public TsfAsyncRestTemplateInterceptor tsfAsyncRestTemplateInterceptor(@Autowired Metadata metadata, @Autowired(required = false) @Lazy List<ContextToHeaderInterceptor> contextToHeaderInterceptorList) {
            return new TsfAsyncRestTemplateInterceptor(metadata, contextToHeaderInterceptorList);
        }

        @Bean
        BeanPostProcessor tsfAsyncRestTemplatePostProcessor(TsfAsyncRestTemplateInterceptor tsfAsyncRestTemplateInterceptor) {
            // Attaches the interceptor to AsyncRestTemplate beans in the same two ways as the
            // RestTemplate configuration, with the same skip for templates that already hold it.
            final Map<String, AsyncRestTemplate> beans = context.getBeansOfType(AsyncRestTemplate.class);
            if (null != beans && !beans.isEmpty()) {
                for (final AsyncRestTemplate asyncRestTemplate : beans.values()) {
                    final List<AsyncClientHttpRequestInterceptor> interceptors = asyncRestTemplate.getInterceptors();
                    if (null != interceptors && !interceptors.contains(tsfAsyncRestTemplateInterceptor)) {
                        interceptors.add(tsfAsyncRestTemplateInterceptor);
                        // Sorting with AnnotationAwareOrderComparator places entries by their
                        // Ordered or @Order value rather than by insertion. For example, if
                        // existing interceptors report 5 and 20 and this one reports 10, the
                        // result is 5, 10, 20; unordered interceptors go last.
                        AnnotationAwareOrderComparator.sort(interceptors);
                        asyncRestTemplate.setInterceptors(interceptors);
                    }
                }
            }
            return new TsfAsyncRestTemplatePostProcessor(tsfAsyncRestTemplateInterceptor);
        }

        private static class TsfAsyncRestTemplatePostProcessor implements BeanPostProcessor {
            private TsfAsyncRestTemplateInterceptor tsfAsyncRestTemplateInterceptor;

            TsfAsyncRestTemplatePostProcessor(TsfAsyncRestTemplateInterceptor tsfAsyncRestTemplateInterceptor) {
                this.tsfAsyncRestTemplateInterceptor = tsfAsyncRestTemplateInterceptor;
            }

            @Override
            public Object postProcessBeforeInitialization(Object bean, String beanName) {
                return bean;
            }

            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) {
                // Mirrors the RestTemplate post-processor, including the sort, for async templates
                // initialized after this post-processor is registered.
                if (bean instanceof AsyncRestTemplate) {
                    final AsyncRestTemplate asyncRestTemplate = (AsyncRestTemplate) bean;
                    final List<AsyncClientHttpRequestInterceptor> interceptors = asyncRestTemplate.getInterceptors();
                    if (null != interceptors && !interceptors.contains(tsfAsyncRestTemplateInterceptor)) {
                        interceptors.add(tsfAsyncRestTemplateInterceptor);
                        AnnotationAwareOrderComparator.sort(interceptors);
                        asyncRestTemplate.setInterceptors(interceptors);
                    }
                }
                return bean;
            }
        }

        @Override
        public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
            context = applicationContext;
        }
    }

    /**
     * The condition names the class as a string, so it is checked without the Feign type having to
     * load when Feign is absent.
     */
    @Configuration
    @ConditionalOnClass(name = "feign.Feign")
    static class TsfFeignInterceptorConfig {

        @Bean
        public TsfFeignInterceptor tsfFeignInterceptor(@Autowired Metadata metadata, @Autowired(required = false) @Lazy List<ContextToHeaderInterceptor> contextToHeaderInterceptorList) {
            return new TsfFeignInterceptor(metadata, contextToHeaderInterceptorList);
        }
    }

    @Configuration
    @ConditionalOnClass(name = "com.netflix.zuul.ZuulFilter")
    static class TsfZuulFilterConfig {

        /**
         * Created only when the Zuul filter type is on the classpath, and built from the same
         * shared inputs.
         */
        @Bean
        public TsfZuulFilter tsfZuulFilter(@Autowired Metadata metadata, @Autowired(required = false) @Lazy List<ContextToHeaderInterceptor> contextToHeaderInterceptorList) {
            return new TsfZuulFilter(metadata, contextToHeaderInterceptorList);
        }
    }

    @Configuration
    @ConditionalOnClass(name = "org.springframework.cloud.gateway.filter.GlobalFilter")
    static class TsfScgFilterConfig {

        @Bean
        public TsfScgFilter tsfScgFilter(@Autowired Metadata metadata, @Autowired(required = false) @Lazy List<ContextToHeaderInterceptor> contextToHeaderInterceptorList) {
            return new TsfScgFilter(metadata, contextToHeaderInterceptorList);
        }

        /**
         * Needs no Metadata, unlike TsfScgFilter; both are registered whenever the gateway
         * GlobalFilter type is present.
         */
        @Bean
        public TsfContextScgFilter tsfContextScgFilter() {
            return new TsfContextScgFilter();
        }
    }
}
