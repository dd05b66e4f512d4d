/*
 * Turns one PRO alert notification, whose payload is a JSON document, into a received alert that
 * can enrich an Alert model. The constructor parses the payload once into fields and derives the
 * alert time, day of week, simplified error message and error hash from them. The message
 * metadata, payload and related integration object fields are filled in afterwards through
 * setters, so callers must set them before calling enrichAlertModel. enrichAlertModel then builds
 * a ProAlertMetadata from these fields. When message metadata and a payload are both present, it
 * also attaches the payload to the Alert as a compressed blob entry.
 */
package com.garravan.irt.monitoring.alert.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.HashBuilder;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertType;
import com.garravan.irt.common.model.supporttool.ProAlertMetadata;
import com.garravan.irt.service.supporttool.integration.pi.alerting.SingleAlertsInformationType;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.FastDateFormat;

import tools.jackson.databind.JsonNode;

@Slf4j
public class ProReceivedAlert extends ReceivedAlert {

    /**
     * FastDateFormat is thread-safe, so one shared instance serves every alert; a timestamp with
     * no zone offset, such as one ending in T08:30:00, is read as 08:30 UTC.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss", TimeZone.getTimeZone("UTC"));

    /**
     * Filled with a fresh random UUID for each instance and returned by getId, so it has no link
     * to MsgId and differs each time the same payload is parsed.
     */
    @Getter
    @JsonIgnore
    private String customId;

    @Getter
    @Setter
    private String msgId;

    @Getter
    private String piRuleId;

    @Getter
    private String scenarioId;

    @Getter
    private String scenarioName;

    @Getter
    private String channelParty;

    @Getter
    private String channelService;

    @Getter
    private String channelName;

    @Getter
    private String adapterType;

    @Getter
    private String adapterNamespace;

    @Getter
    private String scenarioSenderParty;

    @Getter
    private String scenarioSenderService;

    @Getter
    private String scenarioInterfaceName;

    @Getter
    private String scenarioInterfaceNamespace;

    @Getter
    private String scenarioReceiverParty;

    @Getter
    private String scenarioReceiverService;

    @Getter
    @Setter
    private IntegrationObjectType relatedIntegrationObjectType;

    @Getter
    @Setter
    private String relatedIntegrationObjectName;

    @Getter
    @Setter
    private String relatedIntegrationObjectId;

    @Getter
    @Setter
    private String testRunId;

    @Getter
    @Setter
    private String testRunResultId;

    /**
     * Decides the alert kind in enrichAlertModel: null gives a scenario alert, and any value gives
     * a message alert.
     */
    @Getter
    @Setter
    private PiMessageData messageMetadata;

    /**
     * Only read for message alerts; it is ignored while messageMetadata is null.
     */
    @Getter
    @Setter
    private byte[] messagePayload;

    @Getter
    private String errorCategory;

    @Getter
    private String errorCode;

    @Getter
    private String errorLabel;

    @Getter
    private String errorText;

    @Getter
    private String simplifiedErrorMessage;

    @Getter
    private String monitoringUrl;

    @Getter
    private String component;

    /**
     * Each field is copied from a top-level key of the payload, and a key that is absent leaves
     * its field null; unreadable JSON raises IOException and a Timestamp outside the
     * yyyy-MM-dd'T'HH:mm:ss pattern raises ParseException.
     */
    public ProReceivedAlert(SingleAlertsInformationType receivedProAlert) throws IOException, ParseException {
        JsonNode parsedPayload = JSON_MAPPER.readTree(receivedProAlert.getAlertPayload());
        this.customId = UUID.randomUUID().toString();
        this.msgId = getNodeTextValue(parsedPayload, "MsgId");
        this.piRuleId = getNodeTextValue(parsedPayload, "RuleId");
        this.scenarioId = getNodeTextValue(parsedPayload, "ScenarioId");
        this.scenarioName = getNodeTextValue(parsedPayload, "ScenarioName");
        this.alertTime = DATE_FORMAT.parse(getNodeTextValue(parsedPayload, "Timestamp"));
        // The Calendar uses the JVM default time zone rather than UTC, and setFirstDayOfWeek does
        // not change DAY_OF_WEEK numbering, where Sunday is 1 and a Monday yields 2.
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setTime(this.alertTime);
        this.dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        this.channelParty = getNodeTextValue(parsedPayload, "ChannelParty");
        this.channelService = getNodeTextValue(parsedPayload, "ChannelService");
        this.channelName = getNodeTextValue(parsedPayload, "Channel");
        this.adapterType = getNodeTextValue(parsedPayload, "AdapterType");
        this.adapterNamespace = getNodeTextValue(parsedPayload, "AdapterNamespace");
        this.scenarioSenderParty = getNodeTextValue(parsedPayload, "FromParty");
        this.scenarioSenderService = getNodeTextValue(parsedPayload, "FromService");
        this.scenarioInterfaceName = getNodeTextValue(parsedPayload, "Interface");
        this.scenarioInterfaceNamespace = getNodeTextValue(parsedPayload, "Namespace");
        this.scenarioReceiverParty = getNodeTextValue(parsedPayload, "ToParty");
        this.scenarioReceiverService = getNodeTextValue(parsedPayload, "ToService");
        this.errorCategory = getNodeTextValue(parsedPayload, "ErrCat");
        this.errorCode = getNodeTextValue(parsedPayload, "ErrCode");
        this.errorLabel = getNodeTextValue(parsedPayload, "ErrLabel");
        this.errorText = getNodeTextValue(parsedPayload, "ErrText");
        // simplifiedErrorMessage must be set before the hash below, because the hash is built from
        // the simplified text rather than the raw errorText.
        this.simplifiedErrorMessage = simplifyErrorText(this.errorText);
        this.monitoringUrl = getNodeTextValue(parsedPayload, "MonitoringUrl");
        this.component = getNodeTextValue(parsedPayload, "Component");

        // MsgId and the timestamp are left out of the hash, so failures of different messages with
        // the same simplified error, scenario, sender, interface and receiver share one hash.
        this.errorHash = calculateErrorHash(this.simplifiedErrorMessage, this.scenarioId,
            this.scenarioSenderParty, this.scenarioSenderService, this.scenarioInterfaceName, this.scenarioInterfaceNamespace,
            this.scenarioReceiverParty, this.scenarioReceiverService);
    }


    @Override
    public String getId() {
        return customId;
    }

    @Override
    public ReceivedAlertType getType() {
        return ReceivedAlertType.PRO_ALERT;
    }

    @Override
    public void enrichAlertModel(Alert alert) {
        // Common enrichment runs first; the organization and alert ids copied into the metadata
        // below are read from the alert after it.
        super.enrichAlertModelCommon(alert);

        // The same alertType value is stored on both the alert and its metadata.
        AlertType alertType = messageMetadata == null ? AlertType.PRO_SCENARIO_ALERT : AlertType.PRO_MESSAGE_ALERT;
        alert.setAlertType(alertType);

        ProAlertMetadata proAlertMetadata = new ProAlertMetadata();
        alert.setAlertMetadata(proAlertMetadata);

        proAlertMetadata.setAlertType(alertType);
        // The metadata keeps a back-reference to its parent alert as well as copies of the
        // organization and alert ids.
        proAlertMetadata.setParentAlert(alert);
        proAlertMetadata.setOrganizationId(alert.getOrganizationId());
        proAlertMetadata.setAlertId(alert.getId());

        proAlertMetadata.setPiRuleId(piRuleId);
        proAlertMetadata.setErrorCategory(errorCategory);
        proAlertMetadata.setErrorCode(errorCode);
        proAlertMetadata.setErrorLabel(errorLabel);
        proAlertMetadata.setErrorHash(errorHash);
        proAlertMetadata.setErrorMessage(errorText);
        proAlertMetadata.setSimplifiedErrorMessage(simplifiedErrorMessage);

        // Message alerts take the scenario id from the message metadata, while scenario alerts
        // take it from the payload's ScenarioId key.
        proAlertMetadata.setScenarioMetadata(new ProAlertMetadata.ScenarioMetadata(
            alertType.equals(AlertType.PRO_MESSAGE_ALERT) ? messageMetadata.getScenarioId() : scenarioId,
            channelParty, channelService, channelName, adapterType, adapterNamespace,
            relatedIntegrationObjectType != null ? relatedIntegrationObjectType.name() : null, relatedIntegrationObjectName, relatedIntegrationObjectId
        ));

        if (alertType.equals(AlertType.PRO_MESSAGE_ALERT)) {

            // The last argument, the payload attachment id, starts as null and is only set once an
            // attachment has been built.
            proAlertMetadata.setMessageMetadata(new ProAlertMetadata.MessageMetadata(
                messageMetadata.getMessageId(),
                messageMetadata.getReferenceId(),
                messageMetadata.getParentId(),
                messageMetadata.getMessageKey(),
                messageMetadata.getDirection(),
                messageMetadata.getQualityOfService(),
                messageMetadata.getStartTime(),
                messageMetadata.getStatus(),
                monitoringUrl,
                messageMetadata.getTimesFailed(),
                messageMetadata.getSenderParty(),
                messageMetadata.getSenderService(),
                messageMetadata.getInterfaceName(),
                messageMetadata.getInterfaceNamespace(),
                messageMetadata.getReceiverParty(),
                messageMetadata.getReceiverService(),
                messageMetadata.isRestartable(),
                messageMetadata.isCancelable(),
                null
            ));

            // With no payload, a message alert gets metadata but no attachment, and the alert's
            // attachments are left untouched.
            if (messagePayload != null) {
                try {
                    BlobStoreEntry payloadAttachment = new BlobStoreEntry();
                    payloadAttachment.setOrganizationId(alert.getOrganizationId());
                    payloadAttachment.setEntryType(BlobStoreEntryType.ALERT_ATTACHMENT);
                    payloadAttachment.setCreationDate(new Date());
                    payloadAttachment.setCreatedBy("SYSTEM");
                    payloadAttachment.setPayload(messagePayload);
                    // The agent id is copied from the alert's own additional data, so the
                    // attachment carries the same agent as its alert.
                    payloadAttachment.getDeserializedAdditionalData().setAgentId(
                        alert.getDeserializedAdditionalData().getAgentId());
                    payloadAttachment.getDeserializedAdditionalData().setName("messagePayload");
                    // The additional data is serialized after the agent id and name are set and
                    // before compression, so both end up in the stored entry.
                    payloadAttachment.serializeAdditionalData();
                    payloadAttachment.compress();

                    // This step runs only after compression succeeds, so when an IOException is
                    // thrown the payload attachment id stays null.
                    proAlertMetadata.getMessageMetadata().setPayloadAttachmentId(payloadAttachment.getId());

                    // This replaces any existing attachment list with a new one that holds only
                    // this entry.
                    alert.setAttachments(new ArrayList<>());
                    alert.getAttachments().add(payloadAttachment);
                } catch (IOException ex) {
                    // The failure is logged with its root cause and not rethrown, so the alert is
                    // still enriched, just without the attachment.
                    log.error(
                        String.format("Couldn't prepare PRO payload attachment for handled alert '%s': %s",
                            alert.getId(), ExceptionUtils.getRootCause(ex)
                        ), ex
                    );
                }
            }

        }
    }

    /**
     * Returns null for an absent key and text for a present one, so callers can tell a missing key
     * from an empty value; a numeric value such as 42 comes back as "42".
     */
    private String getNodeTextValue(JsonNode jsonNode, String elemName) {
        if (jsonNode.has(elemName)) {
            return jsonNode.path(elemName).asString("");
        }
        return null;
    }

    private String calculateErrorHash(String errorText, String scenarioId,
                                      String fromParty, String fromService,
                                      String interfaceName, String interfaceNamespace,
                                      String toParty, String toService) {
        // The values are joined with no separator, and Java string concatenation turns a null
        // value into the text "null", so changing the order of these fields changes every hash.
        String sourceString =
            errorText +
                scenarioId +
                fromParty +
                fromService +
                interfaceName +
                interfaceNamespace +
                toParty +
                toService;
        return HashBuilder.init()
            .append(sourceString)
            .build();
    }

}
