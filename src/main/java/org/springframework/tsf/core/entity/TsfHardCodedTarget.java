/*
 * Feign target that makes relative request paths absolute and records the downstream service name.
 * The name comes from the target's own URL even when the thread's transfer URL is used as the
 * prefix.
 */
package org.springframework.tsf.core.entity;

import feign.Request;
import feign.RequestTemplate;
import feign.Target;

import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.util.StringUtils;

public class TsfHardCodedTarget<T> extends Target.HardCodedTarget<T> {

    public TsfHardCodedTarget(Class<T> type, String url) {
        super(type, url);
    }

    public TsfHardCodedTarget(Class<T> type, String name, String url) {
        super(type, name, url);
    }

    /**
     * 请求url不以http开头时，将默认url拼接到请求头部，并将默认url去掉协议前缀后存放进下游服务名字段
     * transferUrl字段保存用户从上下文设置的需要转发的目标url，发现该字段不为空时，需要将其拼接在头部
     */
    @Override
    public Request apply(RequestTemplate input) {
        // Absolute URLs, which start with "http", are sent unchanged and record no service name.
        if (input.url().indexOf("http") != 0) {
            String transferUrl = TsfCoreContextHolder.get().getTransferUrl();
            if (!StringUtils.isEmpty(transferUrl)) {
                input.insert(0, transferUrl);
            } else {
                input.insert(0, url());
            }
            String httpServiceName = url();
            String serviceName = httpServiceName.substring(httpServiceName.indexOf("://") + 3);
            TsfContextCore.putDownstreamServiceName(serviceName);
        }

        return input.request();
    }
}
