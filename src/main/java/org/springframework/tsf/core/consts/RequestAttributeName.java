package org.springframework.tsf.core.consts;

/**
 * 存放RequestAttribute的名称
 */
public final class RequestAttributeName {

    /**
     * These values equal the keys in TsfCoreContext, so one string names the same entry in both.
     * Change both classes together.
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

    /**
     * Name of the downstream service. TsfHardCodedTarget derives it from its base URL.
     */
    public static final String DOWNSTREAM_SERVICE_NAME = "tsf-downstream-service-name";

    public static final String CURRENT_API = "tsf-current-api";

    public static final String DOWNSTREAM_API = "tsf-downstream-api";

    public static final String REQUEST_HTTP_METHOD = "tsf-request-http-method";

    /**
     * 单元化-存目标实例所属的服务名
     */
    public static final String UNIT_DEST_SERVICE_NAME = "tsf-unit-dest-service-name";

    /**
     * 单元化-存目标实例所属的命名空间Id
     */
    public static final String UNIT_DEST_NAMESPACE_ID = "tsf-unit-dest-namespace-id";

    /**
     * 单元化-存目标实例所属的命名空间名字
     */
    public static final String UNIT_DEST_NAMESPACE_NAME = "tsf-unit-dest-namespace-name";

    /**
     * 单元化-签名
     */
    public static final String UNIT_SIGN = "tsf-unit-sign";

    /**
     * 单元化-存签名计算的随机数
     */
    public static final String UNIT_NONCE = "tsf-unit-nonce";


    /**
     * Private constructor: this class holds constants only and is never instantiated.
     */
    private RequestAttributeName() {}
}
