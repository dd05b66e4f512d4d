/*
 * Holds one step of a monitored message run: timing, status, ids and additional data as a raw JSON
 * string. A lazily parsed AdditionalData copy is cached beside the string. Setting the string
 * drops the cache. After editing the parsed object, callers must call serializeAdditionalData() so
 * the string reflects the change.
 */
package com.garravan.irt.common.model.monitoring;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import tools.jackson.core.JacksonException;

@ToString(onlyExplicitlyIncluded = false)
@Getter
@Setter
public class CpiMonitoredMessageRunStep extends AbstractEntity {

    private String cpiMonitoredMessageMetadataId;
    private String cpiMonitoredMessageRunId;
    private String runId;
    private Integer childCount;
    private Date stepStart;
    private Date stepStop;
    private String stepId;
    private String modelStepId;
    private String branchId;
    private String status;
    private String error;
    private String activity;
    private String additionalData;

    /**
     * Kept out of JSON so only the raw string is exchanged. Its Lombok setter replaces the cache
     * without updating the string.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    private CpiMonitoredMessageRunStepPayload cpiMonitoredMessageRunStepPayload;

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            // Uses the jsonMapper inherited through AbstractEntity, and wraps any failure with the
            // object in the message.
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            throw new DataSerializationException(
                    String.format("Error occurred while serializing additional data %s for CpiMonitoredMessageRunStep model.", additionalData),
                    ex
            );
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // A null string gives an empty AdditionalData whose property list is null.
            return serializedAdditionalData != null
                    ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                    : new AdditionalData();
        } catch (JacksonException ex) {
            throw new DataDeserializationException(
                    String.format("Error occurred while deserializing additional data %s for CpiMonitoredMessageRunStep model.", serializedAdditionalData),
                    ex
            );
        }
    }

    public AdditionalData getDeserializedAdditionalData() {
        // The first call parses and caches the data. Later calls return the same instance, so
        // edits to it last until the string is set again.
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache first stops the getter from returning data parsed from the previous
        // string.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Going through the getter means a step with a null string writes out a new empty
        // AdditionalData.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AdditionalData implements Serializable {
        private List<RunStepProperty> runStepProperties;
    }

}
