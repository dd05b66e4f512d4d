/*
 * Holds a named script test case whose arguments and expected result live as a JSON string in
 * additionalData, with a lazily parsed AdditionalData object cached beside it.
 * getDeserializedAdditionalData parses the string once and reuses the result, and
 * setAdditionalData drops that cache. Edits made to the cached object reach the string only when
 * serializeAdditionalData() is called afterwards.
 */
package com.garravan.irt.common.model.groovyide;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.cfg.EnumFeature;
import tools.jackson.databind.json.JsonMapper;

@Getter
@Setter
@ToString
public class ScriptTestCase extends AbstractEntity {

    /**
     * Mapper used only by this class. It leaves out null properties and null contents, writes
     * properties in declaration order rather than alphabetically, and reads and writes enums by
     * name instead of toString().
     */
    private static final JsonMapper JSON_MAPPER = JsonMapper.builder()
        .changeDefaultPropertyInclusion(inclusion -> inclusion
            .withValueInclusion(JsonInclude.Include.NON_NULL)
            .withContentInclusion(JsonInclude.Include.NON_NULL)
        )
        .disable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
        .disable(
            EnumFeature.READ_ENUMS_USING_TO_STRING,
            EnumFeature.WRITE_ENUMS_USING_TO_STRING
        )
        .build();

    private String name;

    private String trackedObjectGroupId;

    private String functionHash;

    private String additionalData;

    /**
     * Cache of the parsed additionalData. It is kept out of JSON so only the string form is
     * written.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return JSON_MAPPER.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            throw new DataSerializationException(
                String.format("Error occurred while serializing additional data %s for ScriptTestCase model.", additionalData),
                ex
            );
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // A null string gives a new, empty AdditionalData instead of an error.
            return serializedAdditionalData != null
                ? JSON_MAPPER.readValue(serializedAdditionalData, AdditionalData.class)
                : new AdditionalData();
        } catch (JacksonException ex) {
            throw new DataDeserializationException(
                String.format("Error occurred while deserializing additional data %s for ScriptTestCase model.", serializedAdditionalData),
                ex
            );
        }
    }

    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return this.deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache first makes the next getter call parse this new text instead of
        // returning the object parsed from the old one.
        deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // This goes through the getter, so an unparsed string is parsed first and then written
        // back, either unchanged or with any edits made to the cached object.
        additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AdditionalData implements Serializable {

        private List<Argument> arguments;

        private ScriptTestCaseRunResult expectedResult;
    }
}
