/*
 * Carries one organisation progress event, whose licence, organisation and event type are fixed at
 * construction, plus optional details kept both as a JSON string and as a lazily parsed
 * AdditionalData. The getter parses the string once and caches it, setAdditionalData drops the
 * cache, and serializeAdditionalData writes the cached object back to the string. Edits to the
 * parsed object therefore need that call before they show up in additionalData.
 */
package com.garravan.irt.common.model.organizationprogress;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.json.JsonMapper;

@Getter
@RequiredArgsConstructor
public class OrganizationProgressDto {

    /**
     * Private mapper: null fields are left out and properties are not sorted by name, so an
     * AdditionalData with only dbType set serializes to a single-property object.
     */
    private static final JsonMapper JSON_MAPPER = JsonMapper.builder()
        .disable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
        .changeDefaultPropertyInclusion(inclusion -> inclusion
            .withValueInclusion(JsonInclude.Include.NON_NULL)
            .withContentInclusion(JsonInclude.Include.NON_NULL)
        )
        .build();

    private final String licenseId;
    private final String organizationId;
    private final OrganizationProgressEventType eventType;
    /**
     * JSON form of the details; it may be null, which parses to an empty AdditionalData.
     */
    private String additionalData;
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return JSON_MAPPER.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            throw new DataSerializationException(
                String.format(
                    "Error occurred while serializing additional data %s for OrganizationProgressDto model.",
                    additionalData
                ),
                ex
            );
        }
    }

    /**
     * A null input gives an empty AdditionalData; malformed JSON is wrapped in
     * DataDeserializationException carrying the raw string.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null ?
                JSON_MAPPER.readValue(serializedAdditionalData, AdditionalData.class) :
                new AdditionalData();
        } catch (JacksonException ex) {
            throw new DataDeserializationException(
                String.format(
                    "Error occurred while deserializing additional data %s for OrganizationProgressDto model.",
                    serializedAdditionalData
                ),
                ex
            );
        }
    }

    /**
     * Caches the parsed result; later changes to the returned object stay only in the cache until
     * serializeAdditionalData runs.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            this.deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    /**
     * Clears the cache first so the next read parses this string instead of returning the old
     * object.
     */
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * Every field is nullable, and JSON_MAPPER omits null ones on write, so unset values never
     * appear in the stored string.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AdditionalData implements Serializable {
        private String garravanVersion;
        private String javaVersion;
        private String logonMode;
        private String dbType;
        private Integer migratedTestCasesNumber;
        private Integer migratedMessageGroupsNumber;
    }
}
