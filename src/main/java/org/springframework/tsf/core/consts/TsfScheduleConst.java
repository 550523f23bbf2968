package org.springframework.tsf.core.consts;

/**
 * Spring容器相关的常量
 */
public class TsfScheduleConst {
    /**
     * 在Spring容器中的beanDefinitionName
     */
    public static final String TSF_SCHEDULED_ANNOTATION_PROCESSOR_BEAN_NAME = "org.springframework.tsf.core.tsfScheduledAnnotationProcessor";
}
