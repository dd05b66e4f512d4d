package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import tools.jackson.core.JacksonException;

/**
 * Comparison settings stored for an agent object, optionally narrowed to one message, partner or
 * test case; the settings are JSON in additionalData.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class ComparisonSettingsData extends AbstractEntity {

    private String organizationId;

    private String title;

    private String agentObjectId;

    private String testCaseId;

    private String message;

    private String partner;

    private String additionalData;

    @JsonIgnore
    @ToString.Exclude
    private AdditionalData deserializedAdditionalData;

    @Override
    public String getEntityTitle() {
        return title;
    }

    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for ComparisonSettingsData model.", additionalData), ex);
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null
                ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                : new AdditionalData();
        } catch (JacksonException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for ComparisonSettingsData model.", serializedAdditionalData), ex);
        }
    }

    /**
     * The stored settings.
     */
    @NoArgsConstructor
    @ToString(callSuper = true)
    @EqualsAndHashCode(callSuper = true)
    public static class AdditionalData extends ComparisonSettings {
    }
}
