/*
 * Synchronous RestTemplate interceptor that adds the current TSF context to each outgoing request.
 * Non-empty tags and system tags from TsfCoreContextHolder, and the metadata supplied at
 * construction, are serialized to JSON and URL-encoded as UTF-8. They are added as headers that
 * the receiving context filters decode. The ContextToHeaderInterceptor before hooks run first and
 * the after hooks run once the headers are in place, both ahead of the actual execution.
 */
package org.springframework.tsf.core.filter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.springframework.core.Ordered;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.tsf.core.consts.HeaderName;
import org.springframework.tsf.core.consts.TsfInterceptorOrderConst;
import org.springframework.tsf.core.context.TsfCoreContext;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.entity.Metadata;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.tsf.core.util.TagUtils;
import org.springframework.util.CollectionUtils;

/**
 * @Description TsfRestTemplateInterceptor
 **/
public class TsfRestTemplateInterceptor implements ClientHttpRequestInterceptor, Ordered {

    private Metadata metadata;
    /**
     * Walked twice per request, once for each hook phase, so a null list makes every call fail.
     */
    private List<ContextToHeaderInterceptor> contextToHeaderInterceptorList;

    public TsfRestTemplateInterceptor(final Metadata metadata, final List<ContextToHeaderInterceptor> contextToHeaderInterceptorList) {
        this.metadata = metadata;
        this.contextToHeaderInterceptorList = contextToHeaderInterceptorList;
    }

    @Override
    public int getOrder() {
        return TsfInterceptorOrderConst.ORDER_REST_METADATA;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest httpRequest, byte[] body, ClientHttpRequestExecution clientHttpRequestExecution) throws IOException {
        contextToHeaderInterceptorList.forEach(ContextToHeaderInterceptor::beforeContextToHeader);
        // Read after the before hooks, so any context changes they make are what gets serialized.
        final TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
        //添加 TSF-Tags Header
        List<Tag> tags = tsfCoreContext.getTags();
        // An empty list sends no tag header, so the receiver's hasLength check leaves its tags
        // unset.
        if (!CollectionUtils.isEmpty(tags)) {
            String encodedTagList = TagUtils.serializeToJson(tags);
            try {
                // add appends a value instead of replacing a tag header already on the request.
                httpRequest.getHeaders().add(HeaderName.TAG, URLEncoder.encode(encodedTagList, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                 httpRequest.getHeaders().add(HeaderName.TAG, encodedTagList);
            }
        }
        //添加 系统标签 Header
        List<Tag> systemTags = tsfCoreContext.getSystemTags();
        if (!CollectionUtils.isEmpty(systemTags)) {
            String encodedTagList = TagUtils.serializeToJson(systemTags);
            try {
                httpRequest.getHeaders().add(HeaderName.SYSTEM_TAG, URLEncoder.encode(encodedTagList, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                httpRequest.getHeaders().add(HeaderName.SYSTEM_TAG, encodedTagList);
            }
        }
        //添加 TSF-Metadata Header
        String encodedMetadata = TagUtils.serializeToJson(metadata);
        try {
            httpRequest.getHeaders().add(HeaderName.METADATA,
                    URLEncoder.encode(encodedMetadata, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            httpRequest.getHeaders().add(HeaderName.METADATA, encodedMetadata);
        }
        contextToHeaderInterceptorList.forEach(ContextToHeaderInterceptor::afterContextToHeader);
        // The after hooks have already run when execution starts, so they never see the response.
        return clientHttpRequestExecution.execute(httpRequest,body);
    }
}
