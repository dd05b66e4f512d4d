/*
 * Links a test integration object to a test case by their two ids, with optional extra data kept
 * both as a JSON string and as a parsed AdditionalData. Equality and hash codes use only the two
 * ids, because the data fields are excluded and superclass fields are not compared. Setting the
 * string clears the parsed copy. No code here fills that copy from the string, so callers use the
 * static deserializeAdditionalData and store the result themselves.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import tools.jackson.core.JacksonException;

@EqualsAndHashCode(callSuper = false)
@Data
public class TestObjectToTestCaseLink extends AbstractEntity {

    private String testIntegrationObjectId;

    private String testCaseId;

    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private String additionalData;

    /**
     * Not sent as JSON and not part of equality, so two links that differ only here are equal.
     */
    @JsonIgnore
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private AdditionalData deserializedAdditionalData;

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for TestObjectToTestCaseLink model.", additionalData), ex);
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // Unlike the Release version, this has no null check, and the string is handed
            // straight to the mapper.
            return jsonMapper.readValue(serializedAdditionalData, AdditionalData.class);
        } catch (JacksonException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for TestObjectToTestCaseLink model.", serializedAdditionalData), ex);
        }
    }

    public void setAdditionalData(String additionalData) {
        // Clears the parsed copy so it cannot stay out of step with the new string.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @FieldDefaults(level = AccessLevel.PRIVATE)
    public static class AdditionalData implements Serializable {
        /**
         * The only extra attribute a link carries. The all-args constructor builds it in one call.
         */
        String testSplitterObjectId;
    }
}
