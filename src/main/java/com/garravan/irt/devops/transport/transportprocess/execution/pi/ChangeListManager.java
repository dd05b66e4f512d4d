package com.garravan.irt.devops.transport.transportprocess.execution.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.pi.ChangeListHolder;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Creates and activates the Integration Directory changelist that a PI transport or rollback writes
 * its objects into, through the Directory API ChangeList service of the target system.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ChangeListManager {

    /**
     * PI limits the changelist name to 60 characters.
     */
    private static final int MAX_CHANGE_LIST_NAME_LENGTH = 60;

    private final ChangeListClient changeListClient;

    /**
     * A holder with the name and description of the changelist of the process; the changelist
     * itself is created on first use.
     */
    public ChangeListHolder initChangeListHolder(StartTransportProcessRequest startTransportProcessRequest) {
        Transport transport = startTransportProcessRequest.getTransport();
        String transportName = transport != null
            ? StringUtils.defaultIfBlank(transport.getTechnicalTransportId(), transport.getName())
            : startTransportProcessRequest.getTransportId();
        String action = startTransportProcessRequest.isRollback() ? "Rollback" : "Transport";
        ChangeListHolder changeListHolder = new ChangeListHolder();
        changeListHolder.setChangeListName(StringUtils.abbreviate(String.format("%s %s", action, transportName), MAX_CHANGE_LIST_NAME_LENGTH));
        changeListHolder.setChangeListDescription(String.format(
            "%s %s started by %s",
            action,
            transport != null ? transport.getName() : transportName,
            startTransportProcessRequest.getCreatorUserName()
        ));
        return changeListHolder;
    }

    /**
     * Creates the changelist on the target with the agent's user, unless it was created already.
     * The Directory API writes objects into the changelist whose id a request names, so the new
     * changelist serves the agent user's requests of this process.
     */
    public void createChangeListAndMakeItDefaultForAgentUserIfNeeds(ChangeListHolder changeListHolder, Agent targetAgent) {
        if (changeListHolder.isChangeListCreated()) {
            return;
        }
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(targetAgent);
        ChangeListID changeListId = changeListClient.create(connectionProperties, changeListHolder.getChangeListName());
        log.debug("Changelist {} ({}) created on agent {}", changeListHolder.getChangeListName(), changeListId, targetAgent.getSystemId());
        changeListHolder.setChangeListID(changeListId);
    }

    /**
     * Activates the changelist of the process on the target; nothing is done when no changelist
     * was created (every object was skipped).
     */
    public void activateChangeList(TransportProcess transportProcess, Agent targetAgent) {
        ChangeListHolder changeListHolder = transportProcess.getChangeListHolder();
        if (changeListHolder == null || !changeListHolder.isChangeListCreated()) {
            transportProcess.logProgress("No changelist was created, so there is nothing to activate");
            return;
        }
        long startTime = System.currentTimeMillis();
        transportProcess.logProgress(String.format("Activating changelist %s", changeListHolder.getChangeListName()));
        transportProcess.syncResult();
        changeListClient.activate(
            IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(targetAgent),
            changeListHolder.getChangeListID()
        );
        transportProcess.logProgress(String.format(
            "Changelist %s is activated in %d ms",
            changeListHolder.getChangeListName(),
            System.currentTimeMillis() - startTime
        ));
    }
}
