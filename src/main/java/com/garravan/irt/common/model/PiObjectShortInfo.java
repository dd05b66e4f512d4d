package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.IntegrationObjectType;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Short view of a PI/PO integration object (ICO, receiver determination ...): id, name, type and
 * system.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PiObjectShortInfo extends GeneralShortInfo implements Serializable {

    private String agentId;

    private String agentSystemId;

    private IntegrationObjectType objectType;

    public PiObjectShortInfo(IntegrationObject integrationObject) {
        super(integrationObject.getId(), integrationObject.getTitle());
        this.agentId = integrationObject.getAgentId();
        this.agentSystemId = integrationObject.getAgentSystemId();
        this.objectType = integrationObject.getObjectType();
    }
}
