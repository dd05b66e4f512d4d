package com.garravan.irt.ai.infrastructure.mcpconnector;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

/**
 * Marker for spring beans and configurations that must only be registered when the MCP
 * connector is enabled.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Conditional(McpConnectorEnabledCondition.class)
public @interface ConditionalOnMcpConnectorEnabled {
}
