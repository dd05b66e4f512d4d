/*
 * Spring condition behind ConditionalOnMcpConnectorEnabled: it matches when McpConnectorEnablement
 * reports the connector as enabled for the current environment.
 */
package com.garravan.irt.ai.infrastructure.mcpconnector;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class McpConnectorEnabledCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return McpConnectorEnablement.isEnabled(context.getEnvironment());
    }
}
