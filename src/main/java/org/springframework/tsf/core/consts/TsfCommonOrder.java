/*
 * Order values for web client configuration: tracing is 0 and routing is 100.
 */
package org.springframework.tsf.core.consts;

public class TsfCommonOrder {
    public static class CONRIGURATION_ORDER {
        public static final int SLEUTH_TRACE_WEB_CLIENT_ORDER = 0;
        public static final int ROUTE_WEB_CLIENT_ORDER = 100;
    }
}
