/*
 * Holds one alert raised by a rule, with its status, timing, metadata and a raw JSON string of
 * extra details. That string is parsed on demand into a cached AdditionalData object through the
 * shared jsonMapper. Setting a new raw string drops the cache, and serializeAdditionalData writes
 * the cached object back into the string. Callers who edit the parsed object must call
 * serializeAdditionalData before the string is read or stored, or their edits stay only in the
 * cache.
 */
package com.garravan.irt.common.model.supporttool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.ExternalIntegrationType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.annotation.JsonDeserialize;

@Getter
@Setter
@ToString(callSuper = true, exclude = {
    "description",
    "testRunId",
    "testRunResultId",
    "deserializedAdditionalData",
    "alertMetadata",
    "rule",
    "platform",
    "attachments",
    "alertMetadataInXmlFormat",
    "inboundMessage"
})
public class Alert extends AbstractEntity {

    private String ruleId;

    private String groupId;

    private String correlationId;

    private AlertType alertType;

    private Date alertTime;

    private int dayOfWeek;

    // A newly built alert starts as NEW until its status is set.
    private AlertStatus status = AlertStatus.NEW;

    private AlertReprocessingState reprocessingState;

    private Date creationDate;

    private Date changedDate;

    private String changedBy;

    private String description;

    private String errorHash;

    private NotificationsStatus notificationsStatus = NotificationsStatus.NOT_DEFINED;

    private String testRunId;

    private String testRunResultId;

    @JsonIgnore
    private String organizationId;

    // The JSON form of AdditionalData that is written out with the alert.
    private String additionalData;

    @JsonIgnore
    private Alert.AdditionalData deserializedAdditionalData;

    private AlertMetadata alertMetadata;

    @JsonIgnore
    private Rule rule;

    private Platform platform;

    private List<BlobStoreEntry> attachments;

    private String alertMetadataInXmlFormat;

    private String inboundMessage;

    @SuppressWarnings("unchecked")
    @JsonIgnore
    public <T extends AlertMetadata> T getConcreteAlertMetadata() {
        return (T) alertMetadata;
    }

    @JsonIgnore
    @Override
    public String getEntityTitle() {
        return "ALERT";
    }

    public String getRuleSubject() {
        if (rule != null) {
            return rule.getSubject();
        } else {
            return null;
        }
    }

    // Parses at most once per raw string value and reuses the cached object on later calls.
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException e) {
            throw new DataSerializationException(
                String.format("Error occurred while serializing additional data %s for Alert model.", additionalData), e
            );
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // A null string gives a fresh empty AdditionalData rather than an attempt to parse it.
            return serializedAdditionalData != null
                ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                : new AdditionalData();
        } catch (JacksonException e) {
            throw new DataDeserializationException(
                String.format("Error occurred while deserializing additional data %s for Alert model.", serializedAdditionalData), e
            );
        }
    }

    public static void deserializeAdditionalData(Alert alert) {
        alert.setDeserializedAdditionalData(deserializeAdditionalData(alert.additionalData));
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache makes the next getter call parse the new string instead of returning
        // data from the old one.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // If nothing was parsed yet, the getter parses the current string first, so the string is
        // rewritten in normalized JSON form.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    @JsonIgnore
    public boolean isCpiMessageAlertWithRetryStatus() {
        // The && short-circuits, so the cast to CpiAlertMetadata only runs for CPI message alerts.
        return alertType.isCpiMessageAlert() && "RETRY".equals(
            ((CpiAlertMetadata) alertMetadata).getMessageMetadata().getStatus()
        );
    }

    @Data
    public static class AdditionalData implements Serializable {

        private String agentId;
        private String systemId;
        private String consumerId;
        private String consumerName;
        private ConsumerType consumerType;
        private Set<String> labels;
        private List<ExternalIntegrationResult> externalIntegrationResults;
        private String alertIdForWhichNotificationsWereAlreadySent;

        /**
         * Jackson builds a LinkedHashSet here, so labels keep the order they had in the JSON.
         */
        @JsonDeserialize(as = LinkedHashSet.class)
        public void setLabels(Set<String> labels) {
            this.labels = labels;
        }
    }

    @Getter
    @Setter
    @ToString
    public static class ExternalIntegrationResult implements Serializable {

        private String externalIntegrationId;
        private ExternalIntegrationType integrationType;
        private Date creationDate;
        private ExternalIntegrationResult.ExternalIntegrationResultStatus status;
        private String errorMessage;
        private String url;
        private Integer statusCode;
        private String email;

        /**
         * The outcome of one call to an external integration. With ERROR, errorMessage can carry
         * the detail.
         */
        public enum ExternalIntegrationResultStatus {
            SUCCESS,
            ERROR
        }
    }
}
