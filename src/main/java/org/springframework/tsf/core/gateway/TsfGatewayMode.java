package org.springframework.tsf.core.gateway;

/**
 * Marks the gateway mode of an application; the application may declare one as a bean, which
 * GatewayModeHolder then holds.
 */
public interface TsfGatewayMode {
}
