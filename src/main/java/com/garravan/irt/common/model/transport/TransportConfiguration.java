/*
 * Transport configuration entity for a tracked object, which keeps its extra data in two forms: a
 * JSON string (additionalData) and a lazily parsed AdditionalData object. The getter parses the
 * string on first use and caches the result. Setting the string drops that cache, and
 * serializeAdditionalData() writes the cached object back into the string. Edits made to the
 * object returned by the getter stay out of additionalData until serializeAdditionalData() runs.
 */
package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.cfg.ConstructorDetector;
import tools.jackson.databind.json.JsonMapper;

@Getter
@Setter
@ToString(callSuper = true)
public class TransportConfiguration extends AbstractEntity {

    /**
     * Null properties and null container contents are left out of the output, nulls for primitives
     * load as defaults, and properties keep their declared order. When a class has a no-arg
     * constructor, Jackson uses it with setters instead of guessing another constructor.
     */
    protected static final JsonMapper JSON_MAPPER = JsonMapper
        .builder()
        .disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
        .disable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
        .changeDefaultPropertyInclusion((builder) -> builder
            .withValueInclusion(JsonInclude.Include.NON_NULL)
            .withContentInclusion(JsonInclude.Include.NON_NULL)
        )
        .constructorDetector(ConstructorDetector.DEFAULT.withAllowImplicitWithDefaultConstructor(false))
        .build();

    public static final String PWD_STUB = "<non-blank pwd>";

    public static final String ENCRYPTED_VALUE_STUB = "<non-blank value>";

    private String landscapeId;

    private String trackedObjectGroupId;

    private String trackedObjectId;

    private boolean transportDenied;

    private String additionalData;

    /**
     * Kept out of the entity's JSON, so only the string form is written. Assigning this field
     * through its setter does not update additionalData.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            // With NON_NULL inclusion, an AdditionalData whose transportConfigurationData is null
            // serializes as "{}".
            return JSON_MAPPER.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            throw new DataSerializationException(
                String.format("Error occurred while serializing additional data %s for TransportConfiguration model.", additionalData),
                ex
            );
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // A null string yields a fresh empty AdditionalData rather than null.
            return serializedAdditionalData != null ? JSON_MAPPER.readValue(serializedAdditionalData, AdditionalData.class) : new AdditionalData();
        } catch (JacksonException ex) {
            throw new DataDeserializationException(
                String.format("Error occurred while deserializing additional data %s for TransportConfiguration model.", serializedAdditionalData),
                ex
            );
        }
    }

    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            // Cached, so later calls return the same instance and edits to it build up until they
            // are serialized.
            deserializedAdditionalData = deserializeAdditionalData(this.additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // The cache is cleared first so the next getter call parses the new string. Otherwise a
        // stale object would be returned and a later serializeAdditionalData() would overwrite the
        // new string.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // If the object was never read, this parses the string and writes it back, which rewrites
        // it in this mapper's format.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    @NoArgsConstructor
    @AllArgsConstructor
    @Data
    public static class AdditionalData implements Serializable {

        private TransportConfigurationData transportConfigurationData;
    }

}
