/*
 * WebFlux counterpart of the servlet context filter. For each exchange it rebuilds the TSF core
 * context from the tag, metadata and system-tag headers, plus the HTTP method and URI path. The
 * first value of each header is URL-decoded as UTF-8 and deserialized by TagUtils, and only
 * TRANSITIVE tags are copied into the tags and system tags that outbound calls forward. The
 * context is placed both in TsfCoreContextHolder and in the exchange attributes, and the holder is
 * cleared when the result of the filter chain terminates.
 */
package org.springframework.tsf.core.filter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.tsf.core.consts.HeaderName;
import org.springframework.tsf.core.consts.TsfWebFluxConst;
import org.springframework.tsf.core.context.TsfCoreContext;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.entity.Metadata;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.tsf.core.util.TagUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * 标签运行时上下文的处理过滤器
 *
 */
public final class ContextWebFilter implements WebFilter, Ordered {

  private static final Logger LOG = LoggerFactory.getLogger(ContextWebFilter.class);

  /**
   * Three steps after the highest precedence, the same value the servlet ContextFilter uses.
   */
  private static final int CONTEXT_WEB_FILTER_ORDER =
      Ordered.HIGHEST_PRECEDENCE + 3;

  @Override
  public int getOrder() {
    return CONTEXT_WEB_FILTER_ORDER;
  }

  @Override
  public Mono<Void> filter(final ServerWebExchange exchange, final WebFilterChain chain) {
    // 先清除当前线程上残留的上下文
    TsfCoreContextHolder.remove();
    final TsfCoreContext context = TsfCoreContextHolder.get();
    final ServerHttpRequest request = exchange.getRequest();
    final HttpHeaders headers = request.getHeaders();

    // getFirst keeps only the first value when the header is repeated.
    String tagEncoded = headers.getFirst(HeaderName.TAG);
    // If UTF-8 is unsupported, the raw value stays in place and is then parsed undecoded.
    try {
      if (tagEncoded != null) {
        tagEncoded = URLDecoder.decode(tagEncoded, "UTF-8");
      }
    } catch (UnsupportedEncodingException e) {
      LOG.error("runtime system do not support utf-8 coding. {}", e);
    }
    LOG.debug("get original upstream tags: {}", tagEncoded);
    // A missing or empty header skips this block, so no tag fields are set on the context.
    if (StringUtils.hasLength(tagEncoded)) {
      final List<Tag> tagList = TagUtils.deserializeTagList(tagEncoded);
      LOG.debug("get upstream tags: {}", tagList);
      // 保存原始标签
      context.setUpstreamTags(tagList);
      // 从标签中遍历出Transitive的标签并添加到context的tags中
      List<Tag> transitiveTags = new ArrayList<>();
      // Example: tags x (TRANSITIVE) and y (no flags) give upstreamTags [x, y] and tags [x].
      for (Tag tag : tagList) {
        if (tag.getFlags().contains(Tag.ControlFlag.TRANSITIVE)) {
          transitiveTags.add(tag);
        }
      }
      context.setTags(transitiveTags);
    }

    String metadataEncoded = headers.getFirst(HeaderName.METADATA);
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
      context.setUpstreamMetadata(metadata);
    }

    context.setRequestHttpMethod(request.getMethodValue());
    // Path only: the query string is not part of getPath.
    context.setDownstreamApi(request.getURI().getPath());

    // 处理系统标签
    // 解析系统标签
    String sysTagEncoded = headers.getFirst(HeaderName.SYSTEM_TAG);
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
      context.setUpstreamSystemTags(systemTagList);
      // 从系统标签中遍历出Transitive的标签并添加到context的systemTags中
      List<Tag> transitiveSystemTags = new ArrayList<>();
      for (Tag tag : systemTagList) {
        if (tag.getFlags().contains(Tag.ControlFlag.TRANSITIVE)) {
          transitiveSystemTags.add(tag);
        }
      }
      context.setSystemTags(transitiveSystemTags);
    }

    TsfCoreContextHolder.set(context);
    // The context is also stored on the exchange, so later stages can look it up there rather than
    // through the thread-bound holder.
    exchange.getAttributes().put(TsfWebFluxConst.TSF_CORE_CONTEXT, context);
    // doFinally fires on completion, error or cancellation of the downstream chain, so the holder
    // is cleared once the exchange is done.
    return chain.filter(exchange).doFinally(type -> TsfCoreContextHolder.remove());
  }

}
