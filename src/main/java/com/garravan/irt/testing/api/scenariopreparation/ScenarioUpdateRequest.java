package com.garravan.irt.testing.api.scenariopreparation;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.pro.integration.util.IntegrationConstants.ScenarioType;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One change to make to the integration scenario of an integration object on its system. The
 * caller gives the agent and object ids; the preparation fills in the agent, the objects, the
 * scenario type and the message retrieving way. The type names the kind of change.
 */
@Getter
@Setter
@ToString(exclude = {"agent", "integrationObject", "additionalIntegrationObjects"})
public abstract class ScenarioUpdateRequest implements Serializable {

    private String id = UUID.randomUUID().toString();
    private String type;
    private String agentId;
    private String integrationObjectId;
    private Agent agent;
    private IntegrationObject integrationObject;
    private List<IntegrationObject> additionalIntegrationObjects;
    private ScenarioType scenarioType;
    private ProMessagesRetrievingWay proMessagesRetrievingWay;

    protected ScenarioUpdateRequest(String type) {
        this.type = type;
    }

    /**
     * What a scenario update did to a channel or a logging configuration, as written to the audit.
     */
    public enum OperationType {
        MODULE_ADDED,
        MODULE_REMOVED,
        BI_AND_AM_LOGGING_ENABLED
    }
}
