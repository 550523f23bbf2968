/*
 * Header names used to pass TSF tags, their version, metadata, system tags, auth token and unit
 * values; the private constructor stops instantiation.
 */
package org.springframework.tsf.core.consts;

/**
 * 存放Headers名称的常量类
 */
@SuppressWarnings("unused")
public class HeaderName {

    public static final String TAG = "TSF-Tags";
    public static final String TAG_VERSION = "TSF-Tags-Version";

    public static final String METADATA = "TSF-Metadata";


    public static final String SYSTEM_TAG = "TSF-System-Tags";

    public static final String TOKEN = "TSF-Auth-Token";

    /**
     * 单元化-透传header中的uid
     */
    public static final String UNIT = "TSF-Unit";

    private HeaderName() {}
}
