package com.garravan.irt.common.model.enumeration;

import lombok.Getter;

/**
 * Roles a user of the application can have; the name is the role name stored with the user and
 * given to Spring Security.
 */
@Getter
public enum UserRole {

    IRT_ADMIN("IRTAdmin"),
    IRT_SUPER_USER("IRTSuperUser"),
    IRT_DEV_OPS_OPERATOR("IRTDevOpsOperator"),
    IRT_DEV_OPS_MANAGER("IRTDevOpsManager"),
    IRT_DEV_OPS_CONFIGURATOR("IRTDevOpsConfigurator"),
    IRT_MCP_READER("IRTMcpReader"),
    GARRAVAN_MESSAGE_MONITORING_OPERATOR("GarravanMessageMonitoringOperator");

    private final String name;

    UserRole(String name) {
        this.name = name;
    }
}
