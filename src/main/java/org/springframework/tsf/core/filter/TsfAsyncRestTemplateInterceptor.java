/*
 * Async RestTemplate interceptor that copies the current TSF context onto the headers of each
 * outgoing request. It reads tags and system tags from TsfCoreContextHolder and always adds the
 * metadata passed at construction. Each value is serialized to JSON and then URL-encoded as UTF-8,
 * which is the form the context filters decode on the receiving side. Registered
 * ContextToHeaderInterceptor hooks run before the headers are written and again after, all before
 * the request is handed to the async execution.
 */
package org.springframework.tsf.core.filter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.AsyncClientHttpRequestExecution;
import org.springframework.http.client.AsyncClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.tsf.core.consts.HeaderName;
import org.springframework.tsf.core.consts.TsfInterceptorOrderConst;
import org.springframework.tsf.core.context.TsfCoreContext;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.entity.Metadata;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.tsf.core.util.TagUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.concurrent.ListenableFuture;

/**
 * tags和metadata填充到异步RestTemplate的Header中
 *
 */
public class TsfAsyncRestTemplateInterceptor implements AsyncClientHttpRequestInterceptor, Ordered {


    private static final Logger LOG = LoggerFactory.getLogger(TsfAsyncRestTemplateInterceptor.class);

    private Metadata metadata;
    /**
     * Must not be null, because every intercept call iterates it; an empty list simply means no
     * hooks.
     */
    private List<ContextToHeaderInterceptor> contextToHeaderInterceptorList;

    public TsfAsyncRestTemplateInterceptor(final Metadata metadata, final List<ContextToHeaderInterceptor> contextToHeaderInterceptorList) {
        this.metadata = metadata;
        this.contextToHeaderInterceptorList = contextToHeaderInterceptorList;
    }

    @Override
    public int getOrder() {
        return TsfInterceptorOrderConst.ORDER_ASYNC_REST_METADATA;
    }

    @Override
    public ListenableFuture<ClientHttpResponse> intercept(HttpRequest request, byte[] body, AsyncClientHttpRequestExecution execution) throws IOException {
        // The before hooks run ahead of the context read, so any change a hook makes to the held
        // context is seen below.
        contextToHeaderInterceptorList.forEach(ContextToHeaderInterceptor::beforeContextToHeader);
        final TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
        //添加 TSF-Tags Header
        List<Tag> tags = tsfCoreContext.getTags();
        // A null or empty tag list adds no header at all, rather than an empty JSON array.
        if (!CollectionUtils.isEmpty(tags)) {
            String encodedTagList = TagUtils.serializeToJson(tags);
            try {
                // add appends, so a tag header already on the request keeps its earlier value
                // alongside this one.
                request.getHeaders().add(HeaderName.TAG, URLEncoder.encode(encodedTagList, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // If UTF-8 encoding is unsupported, the raw JSON is sent unencoded.
                request.getHeaders().add(HeaderName.TAG, encodedTagList);
            }
        }
        //添加 系统标签 Header
        List<Tag> systemTags = tsfCoreContext.getSystemTags();
        if (!CollectionUtils.isEmpty(systemTags)) {
            String encodedTagList = TagUtils.serializeToJson(systemTags);
            try {
                request.getHeaders().add(HeaderName.SYSTEM_TAG, URLEncoder.encode(encodedTagList, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                request.getHeaders().add(HeaderName.SYSTEM_TAG, encodedTagList);
            }
        }
        //添加 TSF-Metadata Header
        String encodedMetadata = TagUtils.serializeToJson(metadata);
        try {
            request.getHeaders().add(HeaderName.METADATA,
                    URLEncoder.encode(encodedMetadata, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            request.getHeaders().add(HeaderName.METADATA, encodedMetadata);
        }
        // The after hooks run before the request is executed, not when its response arrives.
        contextToHeaderInterceptorList.forEach(ContextToHeaderInterceptor::afterContextToHeader);
        return execution.executeAsync(request, body);
    }

}
