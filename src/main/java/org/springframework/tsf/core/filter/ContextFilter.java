/*
 * Servlet filter that rebuilds the shared TSF core context from three inbound headers once per
 * request, before the rest of the chain runs. The tag, metadata and system-tag headers are each
 * URL-decoded as UTF-8, deserialized by TagUtils and stored on the context, together with the HTTP
 * method and request URI. The context is placed in TsfCoreContextHolder while the chain runs and
 * removed in a finally block. The outbound interceptors in this package can therefore read it
 * while the request is being served.
 */
package org.springframework.tsf.core.filter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.tsf.core.consts.HeaderName;
import org.springframework.tsf.core.context.TsfCoreContext;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.entity.Metadata;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.tsf.core.util.TagUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 标签运行时上下文的处理过滤器
 *
 */
@Order(ContextFilter.ORDER)
public class ContextFilter extends OncePerRequestFilter {

    private static final Logger LOG = LoggerFactory.getLogger(ContextFilter.class);

    /**
     * Three steps after the highest precedence, so this filter runs ahead of filters with larger
     * order values.
     */
    public static final int ORDER = Ordered.HIGHEST_PRECEDENCE + 3;

    @Override
    protected void doFilterInternal(
            HttpServletRequest request,
            HttpServletResponse response,
            FilterChain filterChain)
            throws ServletException, IOException {

        // 获取请求上下文
        final TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();

        // 解析标签
        String tagEncoded = request.getHeader(HeaderName.TAG);
        // If UTF-8 decoding is unsupported, the error is logged and the still-encoded header value
        // is parsed as it is.
        try {
            if (tagEncoded != null) {
                tagEncoded = URLDecoder.decode(tagEncoded, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            LOG.error("runtime system do not support utf-8 coding. {}", e);
        }
        LOG.debug("get original upstream tags: {}", tagEncoded);
        // hasLength is false for both a missing and an empty header, so the context's tag fields
        // stay untouched in either case.
        if (StringUtils.hasLength(tagEncoded)) {
            final List<Tag> tagList = TagUtils.deserializeTagList(tagEncoded);
            LOG.debug("get upstream tags: {}", tagList);
            // 保存原始标签
            tsfCoreContext.setUpstreamTags(tagList);
            // 从标签中遍历出Transitive的标签并添加到context的tags中
            List<Tag> transitiveTags = new ArrayList<>();
            // Example: upstream tags a (TRANSITIVE) and b (no flags) give upstreamTags [a, b] but
            // tags [a]. The outbound interceptors serialize tags, not upstreamTags, so b is not
            // passed on to the next service.
            for (Tag tag : tagList) {
                if (tag.getFlags().contains(Tag.ControlFlag.TRANSITIVE)) {
                    transitiveTags.add(tag);
                }
            }
            tsfCoreContext.setTags(transitiveTags);
        }
        // 解析标签对应的metadata
        String metadataEncoded = request.getHeader(HeaderName.METADATA);
        try {
            if (metadataEncoded != null) {
                metadataEncoded = URLDecoder.decode(metadataEncoded, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            LOG.error("runtime system do not support utf-8 coding. {}", e);
        }
        LOG.debug("get original upstream metadata: {}", metadataEncoded);
        if (StringUtils.hasLength(metadataEncoded)) {
            final Metadata metadata = TagUtils.deserializeMetadata(metadataEncoded);
            LOG.debug("get upstream metadata: {}", metadata);
            // Metadata is kept whole, with no TRANSITIVE filtering; the outbound interceptors send
            // their own configured metadata rather than this value.
            tsfCoreContext.setUpstreamMetadata(metadata);
        }

        // 解析api
        tsfCoreContext.setRequestHttpMethod(request.getMethod());
        // getRequestURI excludes the query string, so the recorded API is the path only.
        tsfCoreContext.setDownstreamApi(request.getRequestURI());

        // 处理系统标签
        // 解析系统标签
        String sysTagEncoded = request.getHeader(HeaderName.SYSTEM_TAG);
        try {
            if (sysTagEncoded != null) {
                sysTagEncoded = URLDecoder.decode(sysTagEncoded, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            LOG.error("runtime system do not support utf-8 coding. {}", e);
        }
        LOG.debug("get original upstream system tags: {}", sysTagEncoded);
        if (StringUtils.hasLength(sysTagEncoded)) {
            final List<Tag> systemTagList = TagUtils.deserializeTagList(sysTagEncoded);
            LOG.debug("get upstream system tags: {}", systemTagList);
            tsfCoreContext.setUpstreamSystemTags(systemTagList);
            // 从系统标签中遍历出Transitive的标签并添加到context的systemTags中
            List<Tag> transitiveSystemTags = new ArrayList<>();
            for (Tag tag : systemTagList) {
                if (tag.getFlags().contains(Tag.ControlFlag.TRANSITIVE)) {
                    transitiveSystemTags.add(tag);
                }
            }
            tsfCoreContext.setSystemTags(transitiveSystemTags);
        }

        // The context is set before the chain runs so that code on this thread sees it populated.
        // The finally block clears it even when the chain throws, so a pooled thread does not
        // carry it into the next request.
        TsfCoreContextHolder.set(tsfCoreContext);
        try {
            filterChain.doFilter(request, response);
        } catch (IOException | ServletException e) {
            throw e;
        } finally {
            // 清除线程上下文
            TsfCoreContextHolder.remove();
        }
    }
}
