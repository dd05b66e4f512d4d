/*
 * Models one message run within a test run, with its status, sending date, error text and test
 * results. Its extra data is kept as a JSON string in additionalData and parsed lazily into a
 * cached AdditionalData that holds only a correlation id. As with the filter model,
 * setAdditionalData clears the cache, and serializeAdditionalData() writes the cached object back
 * into the string.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.model.enumeration.EntityType;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import tools.jackson.core.JacksonException;

import static java.lang.String.format;

/**
 * Lombok's toString reads the fields directly, so printing a run does not parse additionalData
 * and does not throw on malformed JSON.
 */
@ToString(doNotUseGetters = true)
@Getter
@Setter
public class MessageRun extends AbstractEntity {

    /**
     * Jackson leaves this out when it reads or writes a run.
     */
    @JsonIgnore
    private String organizationId;

    private String testRunId;

    private String inboundMessageId;

    private String messageGroupId;

    private String externalMessageId;

    private boolean aggregation;

    private MessageRunStatus runStatus;

    private Date sendingDate;

    private String errorMessage;

    /**
     * Holds JSON such as {"correlationId":"abc"}; only this string is kept in step by the methods
     * below.
     */
    private String additionalData;

    /**
     * Parsed cache of additionalData; Lombok's generated setter can replace it without touching
     * the string until serializeAdditionalData() runs.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    private String inboundPayloadId;

    private FileType messageType;

    private boolean hasConfidentialData;

    private List<TestRunResult> testRunResults;

    /**
     * Uses the inherited id as the title.
     */
    @Override
    public String getEntityTitle() {
        return this.id;
    }

    public EntityType getEntityType() {
        return EntityType.MESSAGE_RUN;
    }

    /**
     * Failures come back as the model's unchecked serialization exception, carrying the Jackson
     * cause and the object's toString in the message.
     */
    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            throw new DataSerializationException(
                format("Error occurred while serializing additional data %s for MessageRun model.", additionalData),
                ex
            );
        }
    }

    /**
     * Null input gives an empty AdditionalData whose correlationId is null; malformed JSON throws
     * DataDeserializationException.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class) : new AdditionalData();
        } catch (JacksonException ex) {
            throw new DataDeserializationException(
                format("Error occurred while deserializing additional data %s for MessageRun model.", serializedAdditionalData),
                ex
            );
        }
    }

    /**
     * Parses additionalData on the first call only and reuses the cached object afterwards.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // drop the cached value so it is rebuilt from the new string
        deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Needed after changing getDeserializedAdditionalData().setCorrelationId(...), otherwise the
     * stored string keeps the old value.
     */
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    @Getter
    @Setter
    @EqualsAndHashCode
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    public static class AdditionalData implements Serializable {
        private String correlationId;
    }
}
