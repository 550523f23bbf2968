/*
 * Gateway global filter at highest precedence that clears the thread-bound TSF context before any
 * other ordered global filter runs. Each exchange therefore starts without context left over on
 * this thread.
 */
package org.springframework.tsf.core.filter;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 每次spring cloud gateway请求到来时触发threadLocal清除
 **/
public class TsfContextScgFilter implements GlobalFilter, Ordered {

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        TsfCoreContextHolder.remove();
        return chain.filter(exchange);
    }
}
