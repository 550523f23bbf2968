package org.springframework.tsf.core;

/**
 * The application's single TSF context bean, registered by ContextConfiguration. The request
 * context itself lives per thread in TsfCoreContextHolder.
 */
public class TsfContext {
}
