/*
 * Exposes a GatewayModeHolder around a TsfGatewayMode bean. The mode is optional, so when no such
 * bean exists the holder receives null.
 */
package org.springframework.tsf.core.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.tsf.core.gateway.GatewayModeHolder;
import org.springframework.tsf.core.gateway.TsfGatewayMode;

@Configuration
public class GatewayModeConfiguration {

    @Bean
    public GatewayModeHolder gatewayModeHolder(@Autowired(required = false) TsfGatewayMode tsfGatewayMode) {
        return new GatewayModeHolder(tsfGatewayMode);
    }

}
