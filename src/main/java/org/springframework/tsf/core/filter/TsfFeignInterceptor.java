/*
 * Feign request interceptor that writes the current TSF context into each request template before
 * Feign sends it. Tags and system tags come from TsfCoreContextHolder and are skipped when empty,
 * while the metadata given at construction is written on every call. Values are JSON from
 * TagUtils, URL-encoded as UTF-8 to match the decoding done by the context filters. The registered
 * ContextToHeaderInterceptor hooks wrap the whole write.
 */
package org.springframework.tsf.core.filter;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.tsf.core.consts.HeaderName;
import org.springframework.tsf.core.consts.TsfInterceptorOrderConst;
import org.springframework.tsf.core.context.TsfCoreContext;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.entity.Metadata;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.tsf.core.util.TagUtils;
import org.springframework.util.CollectionUtils;

/**
 * 标签注入到Feign的请求中
 *
 */
public class TsfFeignInterceptor implements RequestInterceptor, Ordered {
    private static final Logger LOG = LoggerFactory.getLogger(TsfFeignInterceptor.class);

    private Metadata metadata;
    /**
     * Iterated on every apply call, so it must be non-null.
     */
    private List<ContextToHeaderInterceptor> contextToHeaderInterceptorList;

    @Override
    public int getOrder() {
        return TsfInterceptorOrderConst.ORDER_FEIGN_METADATA;
    }

    public TsfFeignInterceptor(final Metadata metadata, final List<ContextToHeaderInterceptor> contextToHeaderInterceptorList) {
        this.metadata = metadata;
        this.contextToHeaderInterceptorList = contextToHeaderInterceptorList;
    }

    @Override
    public void apply(RequestTemplate template) {
        contextToHeaderInterceptorList.forEach(ContextToHeaderInterceptor::beforeContextToHeader);
        // Read after the before hooks, so any effect they have on the held context is visible
        // here.
        final TsfCoreContext context = TsfCoreContextHolder.get();
        List<Tag> tags = context.getTags();
        // A null or empty list produces no header.
        if (!CollectionUtils.isEmpty(tags)) {
            String encodedTagList = TagUtils.serializeToJson(tags);
            try {
                template.header(HeaderName.TAG, URLEncoder.encode(encodedTagList, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                template.header(HeaderName.TAG, encodedTagList, "UTF-8");
            }
        }
        List<Tag> systemTags = context.getSystemTags();
        if (!CollectionUtils.isEmpty(systemTags)) {
            String encodedTagList = TagUtils.serializeToJson(systemTags);
            try {
                template.header(HeaderName.SYSTEM_TAG, URLEncoder.encode(encodedTagList, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                template.header(HeaderName.SYSTEM_TAG, encodedTagList, "UTF-8");
            }
        }
        // Unlike the tags, this comes from the constructor argument rather than from the context.
        String encodedMetadata = TagUtils.serializeToJson(metadata);
        try {
            template.header(HeaderName.METADATA, URLEncoder.encode(encodedMetadata, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            template.header(HeaderName.METADATA, encodedMetadata);
        }
        // The after hooks run once the template headers are set, before Feign executes the
        // request.
        contextToHeaderInterceptorList.forEach(ContextToHeaderInterceptor::afterContextToHeader);
    }
}
