/*
 * Static entry point for writing values into the current thread's TSF context; it keeps no state
 * and cannot be instantiated.
 */
package org.springframework.tsf.core;

import org.springframework.tsf.core.context.TsfCoreContextHolder;

/**
 * 框架内部对当前线程上下文的写入
 */
public final class TsfContextCore {

    private TsfContextCore() {
    }

    /**
     * Stores the downstream service name in the current thread's TsfCoreContext.
     */
    public static void putDownstreamServiceName(String serviceName) {
        TsfCoreContextHolder.get().setDownstreamServiceName(serviceName);
    }
}
