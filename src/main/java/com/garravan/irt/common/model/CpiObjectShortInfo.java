package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.IntegrationObjectType;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Short view of a CPI integration object (iFlow, iFlow chain, B2B scenario): id, technical name,
 * displayed name, package and system.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class CpiObjectShortInfo extends GeneralShortInfo implements Serializable {

    private String displayedName;

    private String packageName;

    private String agentId;

    private String agentSystemId;

    private IntegrationObjectType objectType;

    public CpiObjectShortInfo(IntegrationObject integrationObject) {
        super(integrationObject.getId(), integrationObject.getTitle());
        this.agentId = integrationObject.getAgentId();
        this.agentSystemId = integrationObject.getAgentSystemId();
        this.objectType = integrationObject.getObjectType();
        if (integrationObject.getObjectData() instanceof CpiIntegrationObjectData cpiIntegrationObjectData) {
            this.name = cpiIntegrationObjectData.getTechnicalName();
            this.displayedName = cpiIntegrationObjectData.getDisplayedName();
            this.packageName = cpiIntegrationObjectData.getPackageName();
        }
    }
}
