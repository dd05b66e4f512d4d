package com.garravan.irt.testing.scenariopreparation.pi.audit;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.audit.PiModuleManagementAuditEventData;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.testing.api.scenariopreparation.ScenarioUpdateRequest.OperationType;

import java.util.Collections;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Writes an audit entry for each change that a PI/PO scenario preparation made on a system: a
 * channel whose modules were changed, or an object whose logging configuration was changed.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class PiScenarioPreparationAuditProcessor {

    private final AuditService auditService;

    public void registerChannelUpdate(OperationType operationType, CommunicationChannelID channelId, Agent agent, String executedBy) {
        String channelName = String.format("%s|%s|%s",
            channelId.getPartyID() != null ? channelId.getPartyID() : "",
            channelId.getComponentID(),
            channelId.getChannelID());
        register(operationType, channelName, String.format("Channel %s was changed on system %s", channelName, agent.getSystemId()),
            agent, executedBy);
    }

    public void registerLoggingConfigurationUpdate(OperationType operationType, String trackedObjectId, Agent agent, String executedBy) {
        register(operationType, trackedObjectId, String.format("Logging configuration of %s was changed on system %s", trackedObjectId,
            agent.getSystemId()), agent, executedBy);
    }

    private void register(OperationType operationType, String objectName, String message, Agent agent, String executedBy) {
        String operation = operationType != null ? operationType.name() : null;
        log.debug("Scenario preparation audit: {} ({}) on agent {} by {}", objectName, operation, agent.getSystemId(), executedBy);
        AuditEntry auditEntry = AuditService.objectLifecycleAuditEntry(executedBy, EventName.CHANGED,
            operation != null ? message + ": " + operation : message, agent.getOrganizationId());
        auditEntry.setEventType(EventType.PI_MODULE_MANAGEMENT);
        auditEntry.getDeserializedAdditionalData().setPiModuleManagementAuditEventData(new PiModuleManagementAuditEventData(
            agent.getId(), Collections.singletonList(objectName), Collections.emptyList(), operation));
        auditService.saveInTheSameTransaction(auditEntry);
    }
}
