package org.springframework.tsf.core.gateway;

/**
 * Holds the application's TsfGatewayMode, or null when it declares none.
 */
public class GatewayModeHolder {

    private static volatile TsfGatewayMode tsfGatewayMode;

    public GatewayModeHolder(TsfGatewayMode tsfGatewayMode) {
        GatewayModeHolder.tsfGatewayMode = tsfGatewayMode;
    }

    public static TsfGatewayMode getTsfGatewayMode() {
        return tsfGatewayMode;
    }
}
