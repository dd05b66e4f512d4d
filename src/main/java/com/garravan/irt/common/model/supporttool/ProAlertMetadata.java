package com.garravan.irt.common.model.supporttool;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Details of a PI/PO alert: the error as PI/PO reports it, the scenario (channel) and, for
 * message alerts, the message.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class ProAlertMetadata extends AlertMetadata {

    private String piRuleId;

    private String errorCategory;

    private String errorCode;

    private String errorLabel;

    private ScenarioMetadata scenarioMetadata;

    private MessageMetadata messageMetadata;

    /**
     * The message metadata as its column stores it: JSON, or null.
     */
    @JsonIgnore
    public String getSerializedMessageMetadata() {
        return messageMetadata == null ? null : jsonMapper.writeValueAsString(messageMetadata);
    }

    public void setSerializedMessageMetadata(String serializedMessageMetadata) {
        messageMetadata = serializedMessageMetadata == null ? null : jsonMapper.readValue(serializedMessageMetadata, MessageMetadata.class);
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ScenarioMetadata implements Serializable {

        private String scenarioId;
        private String channelParty;
        private String channelService;
        private String channelName;
        private String adapterType;
        private String adapterNamespace;
        private String relatedIntegrationObjectType;
        private String relatedIntegrationObjectName;
        private String relatedIntegrationObjectId;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class MessageMetadata implements Serializable {

        private String messageId;
        private String referenceId;
        private String parentId;
        private String messageKey;
        private String direction;
        private String qualityOfService;
        private Date startTime;
        private String status;
        private String monitoringUrl;
        private int timesFailed;
        private String senderParty;
        private String senderService;
        private String interfaceName;
        private String interfaceNamespace;
        private String receiverParty;
        private String receiverService;
        private boolean restartable;
        private boolean cancelable;
        private String payloadAttachmentId;
    }
}
