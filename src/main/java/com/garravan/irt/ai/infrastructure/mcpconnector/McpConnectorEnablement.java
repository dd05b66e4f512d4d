/*
 * Decides whether the MCP connector is switched on by reading three Spring environment properties.
 * All three must pass: the enabled flag, a deployment type that is set and is not cloud, and a
 * database type from a fixed supported set.
 */
package com.garravan.irt.ai.infrastructure.mcpconnector;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;

public final class McpConnectorEnablement {

    private static final String CLOUD_DEPLOYMENT_TYPE = "cloud";

    private static final Set<String> SUPPORTED_DATABASE_TYPES = Set.of("postgresql", "h2");

    private McpConnectorEnablement() {
    }

    public static boolean isEnabled(Environment environment) {
        // Boolean.parseBoolean returns false for a missing property, so the flag must be set to
        // "true", in any case.
        return Boolean.parseBoolean(environment.getProperty("irt.mcp.connector.enabled"))
                && isNonCloudDeployment(environment)
                && isSupportedDatabase(environment);
    }

    private static boolean isNonCloudDeployment(Environment environment) {
        String deploymentType = environment.getProperty("irt.deployment-type");
        // A missing or blank deployment type disables the connector, and the comparison ignores
        // case, so "Cloud" disables it too.
        return StringUtils.isNotBlank(deploymentType) && !CLOUD_DEPLOYMENT_TYPE.equalsIgnoreCase(deploymentType);
    }

    private static boolean isSupportedDatabase(Environment environment) {
        String databaseType = environment.getProperty("irt.db.type");
        // Lowercased before the lookup, so "PostgreSQL" matches "postgresql".
        return databaseType != null && SUPPORTED_DATABASE_TYPES.contains(databaseType.toLowerCase());
    }
}
