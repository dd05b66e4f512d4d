/*
 * Extends AlertDto with error details and two optional metadata blocks, shaped for export by
 * Jackson as JSON or XML. The property orders fix the output sequence. When a serialization view
 * is active, the scenario and message blocks are written only for the matching view from
 * AlertSerializer.SerializationViews, so one alert can be exported with neither, one or both
 * blocks.
 */
package com.garravan.irt.common.model.supporttool.dto.export;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import tools.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import tools.jackson.dataformat.xml.annotation.JacksonXmlText;

/**
 * callSuper makes toString include the fields inherited from AlertDto as well as the ones declared
 * here.
 */
@Getter
@Setter
@ToString(callSuper = true)
@JsonPropertyOrder(
    {
        "agentSystemId",
        "platform",
        "alertType",
        "possibleAlertTypes",
        "alertId",
        "groupId",
        "ruleId",
        "consumerId",
        "alertTime",
        "dayOfWeek",
        "supportsReprocessing",
        "rule",
        "notificationMessage",
        "errorMessage",
        "simplifiedErrorMessage",
        "errorHash",
        "scenarioMetadata",
        "messageMetadata"
    }
)
public class CpiAlert extends AlertDto {

    private String errorMessage;
    private String simplifiedErrorMessage;
    private String errorHash;

    // Under an active view, this block is written only for AlertWithScenarioMetadata or a view
    // that extends it.
    @JsonView(AlertSerializer.SerializationViews.AlertWithScenarioMetadata.class)
    private ScenarioMetadata scenarioMetadata;

    @JsonView(AlertSerializer.SerializationViews.AlertWithMessageMetadata.class)
    private MessageMetadata messageMetadata;


    // restartable, restartPayloadAttachmentId and customHeaders are not in the order list, so
    // Jackson writes them after the thirteen listed properties.
    @Getter
    @Setter
    @ToString
    @JsonPropertyOrder(
        {
            "messageId",
            "lastErrorModelStepId",
            "status",
            "customStatus",
            "logLevel",
            "logStart",
            "logEnd",
            "applicationMessageId",
            "applicationMessageType",
            "sender",
            "receiver",
            "alternateWebLink",
            "firstLoggedPayloadAttachmentId"
        }
    )
    public static class MessageMetadata {

        private String messageId;
        private String lastErrorModelStepId;
        private String status;
        private String customStatus;
        private String logLevel;
        private Date logStart;
        private Date logEnd;
        private String applicationMessageId;
        private String applicationMessageType;
        private String sender;
        private String receiver;
        private String alternateWebLink;
        private boolean restartable;
        private String restartPayloadAttachmentId;
        private String firstLoggedPayloadAttachmentId;
        // In XML the list becomes one customHeaders wrapper element holding one customHeader
        // element per entry; in JSON it stays an array named customHeaders.
        @JacksonXmlProperty(localName = "customHeader")
        @JacksonXmlElementWrapper(localName = "customHeaders")
        private List<CpiCustomHeaderDto> customHeaders;
    }

    @Getter
    @Setter
    @ToString
    public static class CpiCustomHeaderDto {

        /**
         * The name is written as an attribute, so a header renders as a customHeader element whose
         * name attribute holds the name and whose text holds the value.
         */
        @JacksonXmlProperty(isAttribute = true)
        private String name;
        @JacksonXmlText
        private String value;
    }

    // All six fields appear in the order list, so their output sequence is fully fixed.
    @Getter
    @Setter
    @ToString
    @JsonPropertyOrder(
        {
            "integrationFlowName",
            "integrationFlowDisplayedName",
            "integrationFlowVersion",
            "integrationPackageName",
            "integrationPackageDisplayedName",
            "relatedIntegrationObjectId"
        }
    )
    public static class ScenarioMetadata {

        private String integrationFlowName;
        private String integrationFlowDisplayedName;
        private String integrationFlowVersion;

        private String integrationPackageName;
        private String integrationPackageDisplayedName;

        private String relatedIntegrationObjectId;
    }
}
