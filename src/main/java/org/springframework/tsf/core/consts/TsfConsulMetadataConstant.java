/*
 * Keys for namespace, group and application IDs; each key's string equals its constant name.
 */
package org.springframework.tsf.core.consts;

/**
 * TSF在Consul元数据使用的key的常量类
 */
public class TsfConsulMetadataConstant {

    public static final String TSF_NAMESPACE_ID = "TSF_NAMESPACE_ID";
    public static final String TSF_GROUP_ID = "TSF_GROUP_ID";
    public static final String TSF_APPLICATION_ID = "TSF_APPLICATION_ID";
}
