package org.springframework.tsf.core.filter;

/**
 * TsfContext曝光到网络传递过程中的拦截器定义
 *
 */
public interface ContextToHeaderInterceptor {

    /**
     * TsfContext曝光之前的逻辑处理
     */
    void beforeContextToHeader();

    /**
     * TsfContext曝光完成之后的逻辑处理
     */
    void afterContextToHeader();
}
