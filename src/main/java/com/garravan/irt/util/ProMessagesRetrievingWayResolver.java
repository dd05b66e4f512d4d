package com.garravan.irt.util;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;

/**
 * Decides how the messages of a PRO (PI/PO) scenario are retrieved.
 */
public final class ProMessagesRetrievingWayResolver {

    private ProMessagesRetrievingWayResolver() {
    }

    /**
     * When the agent lets each scenario choose, the scenario's own way applies (its override when
     * set, else its default); otherwise the agent's way, PI_MESSAGE_LOG when the agent sets none.
     */
    public static ProMessagesRetrievingWay resolve(Agent agent, IntegrationObject integrationObject) {
        Agent.AdditionalData agentData = agent.getDeserializedAdditionalData();
        if (agentData.isUseProMessagesRetrievingWayPerScenario() && integrationObject != null
            && integrationObject.getObjectData() instanceof ProIntegrationObjectData) {
            ProIntegrationObjectData.AdditionalData scenarioData = ((ProIntegrationObjectData) integrationObject.getObjectData()).getDeserializedAdditionalData();
            ProMessagesRetrievingWay scenarioWay = scenarioData.isOverrideProMessagesRetrievingWay()
                ? scenarioData.getProMessagesRetrievingWay()
                : scenarioData.getDefaultProMessagesRetrievingWay();
            if (scenarioWay != null) {
                return scenarioWay;
            }
        }
        return agentData.getProMessagesRetrievingWay() != null
            ? agentData.getProMessagesRetrievingWay()
            : ProMessagesRetrievingWay.PI_MESSAGE_LOG;
    }
}
