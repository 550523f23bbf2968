/*
 * Shared key string that names the TsfCoreContext in WebFlux code.
 */
package org.springframework.tsf.core.consts;

public interface TsfWebFluxConst {
    String TSF_CORE_CONTEXT = "TsfCoreContext";
}
