package com.garravan.irt.service.supporttool;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.ProAlertMetadata;
import com.garravan.irt.dao.daowrapper.AlertDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.AlertSearchService;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import java.util.Collections;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Acts on the PI message an alert of a PRO agent was raised for: resends or cancels it in the
 * adapter engine of the agent's system.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProSupportToolService {

    private final AlertDao alertDao;
    private final AgentSearchService agentSearchService;
    private final AlertSearchService alertSearchService;
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;

    public void resendMessage(String alertId, String agentId, String organizationId) {
        log.debug("#resendMessage: alertId={}, agentId={}, organizationId={}", alertId, agentId, organizationId);
        ProAlertMetadata.MessageMetadata messageMetadata = getMessageMetadata(alertId, organizationId);
        if (!messageMetadata.isRestartable()) {
            throw new ApplicationException(String.format("Message %s can't be resent", messageMetadata.getMessageKey()));
        }
        Agent agent = agentSearchService.getAgentByIdAndOrganizationId(agentId, organizationId);
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
        adapterMessageMonitorClient.resendMessages(connectionProperties, Collections.singletonList(messageMetadata.getMessageKey()));
    }

    public void cancelMessage(String alertId, String agentId, String organizationId) {
        log.debug("#cancelMessage: alertId={}, agentId={}, organizationId={}", alertId, agentId, organizationId);
        ProAlertMetadata.MessageMetadata messageMetadata = getMessageMetadata(alertId, organizationId);
        if (!messageMetadata.isCancelable()) {
            throw new ApplicationException(String.format("Message %s can't be canceled", messageMetadata.getMessageKey()));
        }
        Agent agent = agentSearchService.getAgentByIdAndOrganizationId(agentId, organizationId);
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
        adapterMessageMonitorClient.cancelMessages(connectionProperties, Collections.singletonList(messageMetadata.getMessageKey()));
    }

    private ProAlertMetadata.MessageMetadata getMessageMetadata(String alertId, String organizationId) {
        Alert alert = alertDao.getByIdAndOrganizationId(alertId, organizationId);
        if (alert == null) {
            throw new ObjectNotFoundException(String.format("Alert %s not found", alertId));
        }
        if (alert.getAlertType() == null || !alert.getAlertType().isProAlert()) {
            throw new ApplicationException(String.format("Alert %s is not an alert of a PI message", alertId));
        }
        alertSearchService.initAlertMetadata(Collections.singletonList(alert), organizationId, false);
        ProAlertMetadata proAlertMetadata = alert.getConcreteAlertMetadata();
        if (proAlertMetadata == null || proAlertMetadata.getMessageMetadata() == null
            || proAlertMetadata.getMessageMetadata().getMessageKey() == null) {
            throw new ApplicationException(String.format("Alert %s has no message key", alertId));
        }
        return proAlertMetadata.getMessageMetadata();
    }
}
