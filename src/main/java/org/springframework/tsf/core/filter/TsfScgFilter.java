/*
 * Gateway global filter that writes the current TSF context onto the request being forwarded. It
 * builds a mutated copy of the request in which any tag, system-tag or metadata header is replaced
 * with JSON from TagUtils, URL-encoded as UTF-8. A mutated exchange carrying that request is then
 * passed down the chain. Tags and system tags come from TsfCoreContextHolder, while metadata comes
 * from the constructor and is skipped when null. ContextToHeaderInterceptor hooks run before and
 * after the headers are built.
 */
package org.springframework.tsf.core.filter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.tsf.core.consts.HeaderName;
import org.springframework.tsf.core.context.TsfCoreContext;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.entity.Metadata;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.tsf.core.util.TagUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 将标签和metadata写入 spring cloud gateway 转发请求的 Header 中
 *
 */
public class TsfScgFilter implements GlobalFilter, Ordered {

    private Metadata metadata;
    private List<ContextToHeaderInterceptor> contextToHeaderInterceptorList;

    public TsfScgFilter(Metadata metadata, final List<ContextToHeaderInterceptor> contextToHeaderInterceptorList) {
        this.metadata = metadata;
        this.contextToHeaderInterceptorList = contextToHeaderInterceptorList;
    }

    @Override
    public int getOrder() {
        // This order is larger than the order of TsfContextScgFilter, so this filter runs after
        // that one.
        return 10099;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        contextToHeaderInterceptorList.forEach(ContextToHeaderInterceptor::beforeContextToHeader);
        // The inbound request's headers are read-only, so all changes go through a mutate builder.
        final ServerHttpRequest.Builder builder = exchange.getRequest().mutate();
        final TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
        //添加 TSF-Tags Header
        List<Tag> tags = tsfCoreContext.getTags();
        if (!CollectionUtils.isEmpty(tags)) {
            String encodedTagList = TagUtils.serializeToJson(tags);
            try {
                // The existing value is removed first, so the forwarded request carries only this
                // tag header, not a client-sent one next to it.
                builder.headers(httpHeaders -> {
                    if (httpHeaders.containsKey(HeaderName.TAG)){
                        httpHeaders.remove(HeaderName.TAG);
                    }
                });
                builder.header(HeaderName.TAG, URLEncoder.encode(encodedTagList, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                builder.header(HeaderName.TAG, encodedTagList);
            }
        }
        //添加 系统标签 Header
        List<Tag> systemTags = tsfCoreContext.getSystemTags();
        if (!CollectionUtils.isEmpty(systemTags)) {
            String encodedTagList = TagUtils.serializeToJson(systemTags);
            try {
                builder.headers(httpHeaders -> {
                    if (httpHeaders.containsKey(HeaderName.SYSTEM_TAG)){
                        httpHeaders.remove(HeaderName.SYSTEM_TAG);
                    }
                });
                builder.header(HeaderName.SYSTEM_TAG, URLEncoder.encode(encodedTagList, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                builder.header(HeaderName.SYSTEM_TAG, encodedTagList);
            }
        }
        //添加 TSF-Metadata Header
        if (this.metadata != null) {
            String encodedMetadata = TagUtils.serializeToJson(metadata);
            try {
                builder.headers(httpHeaders -> {
                    if (httpHeaders.containsKey(HeaderName.METADATA)){
                        httpHeaders.remove(HeaderName.METADATA);
                    }
                });
                builder.header(HeaderName.METADATA, URLEncoder.encode(encodedMetadata, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                builder.header(HeaderName.METADATA, encodedMetadata);
            }
        }
        final ServerHttpRequest request = builder.build();
        contextToHeaderInterceptorList.forEach(ContextToHeaderInterceptor::afterContextToHeader);
        // The chain continues with a rebuilt exchange; passing the original exchange would forward
        // the request without the new headers.
        return chain.filter(exchange.mutate().request(request).build());
    }

}
