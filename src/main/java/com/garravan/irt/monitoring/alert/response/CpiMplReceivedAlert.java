package com.garravan.irt.monitoring.alert.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.HashBuilder;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogErrorInformation;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertType;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.common.model.supporttool.dto.export.CpiAlert;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * Alert built from one CPI message processing log (and the runtime artifact of its iFlow, when
 * known); the enricher adds error information, the related integration object and attachments.
 */
@Getter
@Setter
public class CpiMplReceivedAlert extends ReceivedAlert {

    @JsonIgnore
    private String customId = UUID.randomUUID().toString();

    private MessageProcessingLog messageProcessingLog;

    private IntegrationContent cpiRuntimeArtifact;

    private MessageProcessingLogErrorInformation messageProcessingLogErrorInformation;

    private String integrationPackageTechnicalName;

    private String integrationPackageDisplayedName;

    private String relatedIntegrationObjectId;

    private String restartPayloadAttachmentId;

    private String firstTracedPayloadAttachmentId;

    public CpiMplReceivedAlert(MessageProcessingLog messageProcessingLog, IntegrationContent cpiRuntimeArtifact) {
        this.messageProcessingLog = messageProcessingLog;
        this.cpiRuntimeArtifact = cpiRuntimeArtifact;
        // The end of the log is the moment the message failed; a log still running has none.
        Date logTime = messageProcessingLog.getLogEnd() != null ? messageProcessingLog.getLogEnd() : messageProcessingLog.getLogStart();
        this.alertTime = logTime != null ? logTime : new Date();
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setTime(alertTime);
        this.dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
    }

    @Override
    public String getId() {
        return customId;
    }

    @Override
    public ReceivedAlertType getType() {
        return ReceivedAlertType.CPI_MPL_ALERT;
    }

    public String getErrorMessage() {
        return messageProcessingLogErrorInformation != null ? messageProcessingLogErrorInformation.getErrorMessage() : null;
    }

    /**
     * The iFlow name and the simplified error text feed the hash, so the same error of the same
     * iFlow gives the same hash whatever the message. For iFlow "F" and text "E" the source string
     * is "F;E;".
     */
    public String calculateErrorHash() {
        String sourceString = String.format(
            "%s;%s;",
            messageProcessingLog.getIntegrationFlowName(),
            simplifyErrorText(getErrorMessage())
        );
        return HashBuilder.init().append(sourceString).build();
    }

    @Override
    public void enrichAlertModel(Alert alert) {
        enrichAlertModelCommon(alert);
        alert.setAlertType(AlertType.CPI_MESSAGE_ALERT);
        CpiAlertMetadata cpiAlertMetadata = new CpiAlertMetadata();
        alert.setAlertMetadata(cpiAlertMetadata);
        cpiAlertMetadata.setParentAlert(alert);
        cpiAlertMetadata.setAlertType(alert.getAlertType());
        cpiAlertMetadata.setOrganizationId(alert.getOrganizationId());
        cpiAlertMetadata.setAlertId(alert.getId());
        cpiAlertMetadata.setErrorMessage(getErrorMessage());
        cpiAlertMetadata.setSimplifiedErrorMessage(simplifyErrorText(getErrorMessage()));
        cpiAlertMetadata.setErrorHash(errorHash);

        CpiAlert.ScenarioMetadata scenarioMetadata = new CpiAlert.ScenarioMetadata();
        scenarioMetadata.setIntegrationFlowName(messageProcessingLog.getIntegrationFlowName());
        if (cpiRuntimeArtifact != null) {
            scenarioMetadata.setIntegrationFlowName(cpiRuntimeArtifact.getId());
            scenarioMetadata.setIntegrationFlowDisplayedName(cpiRuntimeArtifact.getName());
            scenarioMetadata.setIntegrationFlowVersion(cpiRuntimeArtifact.getVersion());
        }
        scenarioMetadata.setIntegrationPackageName(integrationPackageTechnicalName);
        scenarioMetadata.setIntegrationPackageDisplayedName(integrationPackageDisplayedName);
        scenarioMetadata.setRelatedIntegrationObjectId(relatedIntegrationObjectId);
        cpiAlertMetadata.setScenarioMetadata(scenarioMetadata);

        CpiAlert.MessageMetadata messageMetadata = new CpiAlert.MessageMetadata();
        messageMetadata.setMessageId(messageProcessingLog.getMessageGuid());
        messageMetadata.setLastErrorModelStepId(
            messageProcessingLogErrorInformation != null ? messageProcessingLogErrorInformation.getLastErrorModelStepId() : null
        );
        messageMetadata.setStatus(messageProcessingLog.getStatus());
        messageMetadata.setCustomStatus(messageProcessingLog.getCustomStatus());
        messageMetadata.setLogLevel(messageProcessingLog.getLogLevel());
        messageMetadata.setLogStart(messageProcessingLog.getLogStart());
        messageMetadata.setLogEnd(messageProcessingLog.getLogEnd());
        messageMetadata.setApplicationMessageId(messageProcessingLog.getApplicationMessageId());
        messageMetadata.setApplicationMessageType(messageProcessingLog.getApplicationMessageType());
        messageMetadata.setSender(messageProcessingLog.getSender());
        messageMetadata.setReceiver(messageProcessingLog.getReceiver());
        messageMetadata.setAlternateWebLink(messageProcessingLog.getAlternateWebLink());
        // A message can be sent again only when its payload was saved (IRTSAVE attachment).
        messageMetadata.setRestartable(restartPayloadAttachmentId != null);
        messageMetadata.setRestartPayloadAttachmentId(restartPayloadAttachmentId);
        messageMetadata.setFirstLoggedPayloadAttachmentId(firstTracedPayloadAttachmentId);
        cpiAlertMetadata.setMessageMetadata(messageMetadata);
    }
}
