/*
 * Registers Spring's RequestContextListener when the servlet WebListener annotation is present,
 * binding each servlet request to the thread that handles it.
 */
package org.springframework.tsf.core.config;

import javax.servlet.annotation.WebListener;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.request.RequestContextListener;

@Configuration
@ConditionalOnClass(name = "javax.servlet.annotation.WebListener")
@WebListener
public class ListenerConfiguration extends RequestContextListener {
}
