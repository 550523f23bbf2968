/*
 * Zuul pre filter that runs on every proxied request and copies the current thread's TSF context
 * into the forwarded request. Tags and system tags are added only when the context holds some,
 * while the service's own metadata is always added, each as URL-encoded JSON. Every registered
 * interceptor is called once before and once after the headers are set, in list order.
 */
package org.springframework.tsf.core.filter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;
import org.springframework.tsf.core.consts.HeaderName;
import org.springframework.tsf.core.context.TsfCoreContext;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.entity.Metadata;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.tsf.core.util.TagUtils;
import org.springframework.util.CollectionUtils;

/**
 * 将标签和metadata写入 Zuul 转发请求的 Header 中
 */
public class TsfZuulFilter extends ZuulFilter {

    /**
     * The service's own metadata, sent on every request in place of whatever metadata the client
     * sent.
     */
    private Metadata metadata;
    private List<ContextToHeaderInterceptor> contextToHeaderInterceptorList;

    public TsfZuulFilter(final Metadata metadata, final List<ContextToHeaderInterceptor> contextToHeaderInterceptorList) {
        this.metadata = metadata;
        this.contextToHeaderInterceptorList = contextToHeaderInterceptorList;
    }

    @Override
    public String filterType() {
        return "pre";
    }

    @Override
    public int filterOrder() {
        // Its position among pre filters; Zuul runs the filters of one type in ascending order.
        return 20;
    }

    @Override
    public boolean shouldFilter() {
        return true;
    }

    @Override
    public Object run() {
        // Hooks run before anything is read from the context, so a hook can still adjust the
        // context before it is read.
        contextToHeaderInterceptorList.forEach(ContextToHeaderInterceptor::beforeContextToHeader);
        // Zuul request headers replace the client's header of the same name on the proxied request.
        final RequestContext requestContext = RequestContext.getCurrentContext();
        final TsfCoreContext context = TsfCoreContextHolder.get();
        List<Tag> tags = context.getTags();
        // A null or empty tag list sends no header at all, so the downstream service sees the
        // header as absent rather than as [].
        if (!CollectionUtils.isEmpty(tags)) {
            addHeader(requestContext, HeaderName.TAG, TagUtils.serializeToJson(tags));
        }
        List<Tag> systemTags = context.getSystemTags();
        if (!CollectionUtils.isEmpty(systemTags)) {
            addHeader(requestContext, HeaderName.SYSTEM_TAG, TagUtils.serializeToJson(systemTags));
        }
        // Metadata goes out even when the context is empty. A null metadata field would be sent as
        // the JSON text null.
        addHeader(requestContext, HeaderName.METADATA, TagUtils.serializeToJson(metadata));
        contextToHeaderInterceptorList.forEach(ContextToHeaderInterceptor::afterContextToHeader);
        // Zuul does not use the return value of run().
        return null;
    }

    /**
     * Percent-encodes the JSON so that quotes, braces and non-ASCII text survive as a header
     * value; for example [{"key":"a"}] becomes %5B%7B%22key%22%3A%22a%22%7D%5D.
     */
    private static void addHeader(RequestContext requestContext, String name, String json) {
        try {
            requestContext.addZuulRequestHeader(name, URLEncoder.encode(json, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            requestContext.addZuulRequestHeader(name, json);
        }
    }
}
