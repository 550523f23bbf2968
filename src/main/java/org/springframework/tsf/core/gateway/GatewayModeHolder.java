/*
 * Immutable wrapper set once at construction, so other code can depend on one bean whether or not
 * a gateway mode was declared.
 */
package org.springframework.tsf.core.gateway;

/**
 * Holds the application's TsfGatewayMode, or null when it declares none.
 */
public class GatewayModeHolder {

    private final TsfGatewayMode tsfGatewayMode;

    public GatewayModeHolder(TsfGatewayMode tsfGatewayMode) {
        this.tsfGatewayMode = tsfGatewayMode;
    }

    public TsfGatewayMode getTsfGatewayMode() {
        return tsfGatewayMode;
    }
}
