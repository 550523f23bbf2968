/*
 * Holds one request's TSF data (tags, system tags, metadata, downstream service and API names,
 * transfer URL and service name, HTTP method) in a single string-keyed map. Each accessor reads or
 * writes the entry under its matching constant, so a setter and its getter are linked only through
 * that key string. The list getters fall back to a new empty list when nothing is stored, while
 * every other getter returns null. The map is an unsynchronized HashMap, and TsfCoreContextHolder
 * keeps one instance per thread.
 */
package org.springframework.tsf.core.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.tsf.core.entity.Metadata;
import org.springframework.tsf.core.entity.Tag;

@SuppressWarnings("unused")
public final class TsfCoreContext {

    /**
     * Where a key also appears in RequestAttributeName, both classes use the same string.
     */
    public static final String TAGS = "tsf-tags";
    /** for CORS, store tags into request attribute */
    public static final String UPSTREAM_TAGS = "tsf-upstream-tags";

    /** for CORS, store metadata into request attribute */
    public static final String METADATA = "tsf-metadata";

    /** for CORS, store metadata into request attribute */
    public static final String UPSTREAM_METADATA = "tsf-upstream-metadata";

    /** for CORS, store metadata into request attribute */
    public static final String CUSTOM_METADATA = "tsf-custom-metadata";

    public static final String DOWNSTREAM_SERVICE_NAME = "tsf-downstream-service-name";

    public static final String CURRENT_API = "tsf-current-api";

    public static final String DOWNSTREAM_API = "tsf-downstream-api";

    /**
     * 当前请求HTTP METHOD
     */
    public static final String REQUEST_HTTP_METHOD = "tsf-request-http-method";

    /**
     * 转发地址
     */
    public static final String TRANSFER_URL = "tsf-transfer-url";

    /**
     * 转发服务名
     */
    public static final String TRANSFER_SERVICE_NAME = "tsf-transfer-service-name";

    /**
     * system tag, for user code
     */
    public static final String SYSTEM_TAGS = "tsf-system-tags";

    /**
     * upstream system tag
     */
    public static final String UPSTREAM_SYSTEM_TAGS = "tsf-upstream-system-tags";

    /**
     * An absent key and a key set to null read back the same way, so storing null clears a field.
     */
    private HashMap<String, Object> context = new HashMap<>();

    public List<Tag> getTags() {
        Object tags = context.get(TAGS);
        // The fallback list is created on each call and never stored, so adding to it leaves the
        // context unchanged; call setTags to keep the changes.
        return null == tags ? new ArrayList<>() : (List<Tag>) tags;
    }

    public void setTags(List<Tag> tags) {
        context.put(TAGS, tags);
    }

    public List<Tag> getSystemTags() {
        Object tags = context.get(SYSTEM_TAGS);
        // Uses the same fallback as getTags, and the upstream system tags and upstream tags
        // getters below do likewise.
        return null == tags ? new ArrayList<>() : (List<Tag>) tags;
    }

    public void setSystemTags(List<Tag> systemTags) {
        context.put(SYSTEM_TAGS, systemTags);
    }

    public List<Tag> getUpstreamSystemTags() {
        Object tags = context.get(UPSTREAM_SYSTEM_TAGS);
        return null == tags ? new ArrayList<>() : (List<Tag>) tags;
    }

    public void setUpstreamSystemTags(List<Tag> systemTags) {
        context.put(UPSTREAM_SYSTEM_TAGS, systemTags);
    }

    public List<Tag> getUpstreamTags() {
        Object upstreamTags = context.get(UPSTREAM_TAGS);
        return null == upstreamTags ? new ArrayList<>() : (List<Tag>) upstreamTags;
    }

    public void setUpstreamTags(List<Tag> upstreamTags) {
        context.put(UPSTREAM_TAGS, upstreamTags);
    }

    public Metadata getMetadata() {
        // There is no fallback here: this returns null when nothing was set, so callers must check
        // before use.
        return (Metadata) context.get(METADATA);
    }

    public void setMetadata(Metadata metadata) {
        context.put(METADATA, metadata);
    }

    public Metadata getUpstreamMetadata() {
        return (Metadata) context.get(UPSTREAM_METADATA);
    }

    public void setUpstreamMetadata(Metadata upstreamMetadata) {
        context.put(UPSTREAM_METADATA, upstreamMetadata);
    }

    public Object getCustomMetadata() {
        // Untyped slot; the caller casts whatever it stored.
        return context.get(CUSTOM_METADATA);
    }

    public void setCustomMetadata(Object customMetadata) {
        context.put(CUSTOM_METADATA, customMetadata);
    }

    public String getDownstreamServiceName() {
        return (String) context.get(DOWNSTREAM_SERVICE_NAME);
    }

    public void setDownstreamServiceName(String downstreamServiceName) {
        context.put(DOWNSTREAM_SERVICE_NAME, downstreamServiceName);
    }

    public String getCurrentApi() {
        return (String) context.get(CURRENT_API);
    }

    public void setCurrentApi(String currentApi) {
        context.put(CURRENT_API, currentApi);
    }

    public String getDownstreamApi() {
        return (String) context.get(DOWNSTREAM_API);
    }

    public void setDownstreamApi(String downstreamApi) {
        context.put(DOWNSTREAM_API, downstreamApi);
    }

    public String getTransferUrl() {
        return (String) context.get(TRANSFER_URL);
    }

    /**
     * A non-empty value makes TsfHardCodedTarget prefix relative request paths with it instead of
     * its own URL. This applies to every such call on this context until the value is removed or
     * replaced.
     */
    public void setTransferUrl(String transferUrl) {
        context.put(TRANSFER_URL, transferUrl);
    }

    /**
     * After removal, getTransferUrl returns null and TsfHardCodedTarget falls back to its default
     * URL.
     */
    public void removeTransferUrl() {
        context.remove(TRANSFER_URL);
    }

    public String getTransferServiceName() {
        return (String) context.get(TRANSFER_SERVICE_NAME);
    }

    public void setTransferServiceName(String transferServiceName) {
        context.put(TRANSFER_SERVICE_NAME, transferServiceName);
    }

    /**
     * Removes the key outright, after which getTransferServiceName returns null.
     */
    public void removeTransferServiceName() {
        context.remove(TRANSFER_SERVICE_NAME);
    }

    public String getRequestHttpMethod() {
        return (String) context.get(REQUEST_HTTP_METHOD);
    }

    public void setRequestHttpMethod(String requestHttpMethod) {
        context.put(REQUEST_HTTP_METHOD, requestHttpMethod);
    }

}
