/*
 * Holds one alert rule's settings: a consumer and step, an xpath with namespace, notification
 * text, action, criticality, retry and muting options, plus the consumer and external integrations
 * it links to. Extra options are kept as a JSON string in additionalData and parsed on demand into
 * the nested AdditionalData, which is then cached. setAdditionalData clears that cache, and
 * serializeAdditionalData writes the cached object back into the string. Code that edits the
 * parsed object must call serializeAdditionalData() before the string is read or stored. The
 * message template and the platform fall back to the linked consumer.
 */
package com.garravan.irt.common.model.supporttool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.ExternalIntegration;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.annotation.JsonDeserialize;

/**
 * Only the listed fields appear in toString. Others, such as testXml, consumer,
 * externalIntegrations and both additional-data fields, are left out.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString(callSuper = true, of = {
    "consumerId",
    "stepNum",
    "xpath",
    "namespace",
    "message",
    "subject",
    "mailRecipient",
    "action",
    "criticality",
    "initialStatus",
    "maxReprocessRetries",
    "enabled",
    "creationDate",
    "createdBy",
    "muteSimilarNotificationsPeriod",
    "doNotSendNotificationsAutomatically"
})
public class Rule extends AbstractEntity {

    private String consumerId;
    private int stepNum;
    private String xpath;
    private String namespace;
    private String message;
    private String subject;
    private String mailRecipient;
    // New rules start with NOTHING as their action rather than null.
    private MessageAction action = MessageAction.NOTHING;
    private int criticality;
    private String testXml;
    private AlertStatus initialStatus;
    private int maxReprocessRetries = 3;
    private boolean lookupInboundMessage;
    private boolean enabled = true;
    private Date creationDate;
    private String createdBy;
    private int muteSimilarNotificationsPeriod = 0;
    private boolean doNotSendNotificationsAutomatically;
    private boolean doNotSendNotificationsForMessagesWithRetryStatusImmediately;
    private int periodAfterWhichMessageWithRetryStatusIsConsideredHandled = 90;

    // Kept out of JSON output and input.
    @JsonIgnore
    private String organizationId;

    private String additionalData;

    // Parsed cache of additionalData, kept out of JSON so that only the string form is written or
    // read.
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    private Consumer consumer;

    private List<ExternalIntegration> externalIntegrations;

    // A null, empty or whitespace-only message yields the default template. Lombok skips
    // generating a getter that is already written here.
    public String getMessage() {
        return StringUtils.isNotBlank(message) ? message : getDefaultMessageTemplate();
    }

    // Uses the consumer's template when a consumer is set. Otherwise it returns a built-in
    // template whose ${...} placeholders are paths into the alert XML.
    public String getDefaultMessageTemplate() {
        if (consumer != null) {
            return consumer.getDefaultMessageTemplate();
        }
        return "Agent: '${/alert/agentSystemId}'\n" +
            "Alert time: ${/alert/alertTime}\n" +
            "Alert type: ${/alert/alertType}\n" +
            "Error message: ${/alert/errorMessage}";
    }

    // Without a consumer the platform is null, so callers such as
    // TestXmlType.getAvailableTestXmlTypes must handle that case.
    public Platform getPlatform() {
        if (consumer != null) {
            return consumer.getDeserializedAdditionalData().getPlatform();
        }
        return null;
    }

    // Creates and stores an empty list on first access, so callers can add to the returned list
    // without a null check.
    public List<ExternalIntegration> getExternalIntegrations() {
        if (externalIntegrations == null) {
            externalIntegrations = new ArrayList<>();
        }
        return externalIntegrations;
    }

    // Parses lazily. After setAdditionalData clears the cache, the next call parses the new
    // string.
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for Rule model.", additionalData), ex);
        }
    }

    // A null string gives an empty AdditionalData, so the result is never null. Invalid JSON is
    // rethrown as DataDeserializationException with the bad string in the message.
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null
                ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                : new AdditionalData();
        } catch (JacksonException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for Rule model.", serializedAdditionalData), ex);
        }
    }

    // Reads the raw field directly because going through the getter would recurse into this
    // method.
    public static void deserializeAdditionalData(Rule rule) {
        rule.setDeserializedAdditionalData(deserializeAdditionalData(rule.additionalData));
    }

    // Clearing the cache keeps getDeserializedAdditionalData from returning an object parsed from
    // the previous string.
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    // Goes through the getter, so an unparsed string is parsed first and then re-serialized,
    // turning it into canonical JSON.
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    @Data
    @ToString
    public static class AdditionalData implements Serializable {

        /**
         * LinkedHashSet keeps the JSON array's order and drops repeated labels.
         */
        @JsonDeserialize(as = LinkedHashSet.class)
        private Set<String> labels;

        private boolean sendAllAttachments;

        @JsonDeserialize(as = LinkedHashSet.class)
        private Set<String> attachmentNames;

        private WebHookAttachmentType webHookAttachmentType;

        private ContentType contentType;

        /**
         * Like getExternalIntegrations, this creates an empty set on first access so callers can
         * add names to it directly.
         */
        public Set<String> getAttachmentNames() {
            if (attachmentNames == null) {
                attachmentNames = new LinkedHashSet<>();
            }
            return attachmentNames;
        }
    }

    public enum WebHookAttachmentType {
        MULTIPART_FORM_DATA, BASE64_STRING
    }

    @Getter
    public enum ContentType {
        PLAIN_TEXT("text/plain; charset=UTF-8"),
        HTML("text/html; charset=UTF-8");

        private final String mimeType;

        ContentType(String mimeType) {
            this.mimeType = mimeType;
        }

        /**
         * A null type falls back to the HTML MIME type.
         */
        public static String getMimeTypeWithDefaultIfNull(ContentType type) {
            return type == null
                ? HTML.mimeType
                : type.mimeType;
        }
    }

    public enum TestXmlType {

        CUSTOM,
        PRO_MESSAGE_ALERT,
        PRO_SCENARIO_ALERT,
        CPI_MESSAGE_ALERT,
        CPI_METRIC_ALERT,
        CPI_SCENARIO_ALERT,
        API_MGMT_ALERT;

        /**
         * A null platform makes the switch throw NullPointerException, and a platform with no case
         * throws IllegalArgumentException. Every returned list starts with CUSTOM and is
         * fixed-size.
         */
        public static List<TestXmlType> getAvailableTestXmlTypes(Platform platform) {
            switch (platform) {
                case PRO:
                    return Arrays.asList(CUSTOM, PRO_MESSAGE_ALERT, PRO_SCENARIO_ALERT);
                case CPI:
                    return Arrays.asList(CUSTOM, CPI_MESSAGE_ALERT, CPI_METRIC_ALERT, CPI_SCENARIO_ALERT);
                case API_MANAGEMENT:
                    return Arrays.asList(CUSTOM, API_MGMT_ALERT);
                default:
                    throw new IllegalArgumentException("Unexpected platform " + platform.name());
            }
        }
    }
}
