/*
 * Order values for the Feign, REST and async REST interceptor chains. In each chain the values
 * rise from unit (10) through metadata (20) to route. Only the REST chains have circuit breaker
 * and tracing slots, so the Feign route is 30 rather than 40.
 */
package org.springframework.tsf.core.consts;

public class TsfInterceptorOrderConst {

    public static final int ORDER_FEIGN_UNIT = 10;
    public static final int ORDER_FEIGN_METADATA = 20;
    public static final int ORDER_FEIGN_ROUTE = 30;


    public static final int ORDER_REST_UNIT = 10;
    public static final int ORDER_REST_METADATA = 20;
    public static final int ORDER_REST_CIRCUIT_BREAKER = 30;
    public static final int ORDER_REST_ROUTE = 40;
    public static final int ORDER_REST_TRACING = 50;


    public static final int ORDER_ASYNC_REST_UNIT = 10;
    public static final int ORDER_ASYNC_REST_METADATA = 20;
    public static final int ORDER_ASYNC_REST_CIRCUIT_BREAKER = 30;
    public static final int ORDER_ASYNC_REST_ROUTE = 40;
    public static final int ORDER_ASYNC_REST_TRACING = 50;

}
