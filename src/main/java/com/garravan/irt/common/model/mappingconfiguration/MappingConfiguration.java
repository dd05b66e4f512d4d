/*
 * Converts a configuration listing agent integration objects to and from JSON through one shared
 * mapper. Each entry holds ids and names for its agent, landscape and target item, and can nest
 * more entries as test objects, to any depth. Jackson failures are wrapped in the project's own
 * exceptions, and the message includes the input.
 */
package com.garravan.irt.common.model.mappingconfiguration;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.cfg.ConstructorDetector;
import tools.jackson.databind.cfg.EnumFeature;
import tools.jackson.databind.json.JsonMapper;

@Data
public class MappingConfiguration {

    /**
     * Properties are written in declaration order and enums by constant name rather than toString.
     * Null or empty values, strings, collections and contents are omitted, so a configuration with
     * an empty list writes as {} and reads back with the list null. The constructor setting stops
     * a constructor from being picked implicitly when a no-arg one exists.
     */
    protected static final JsonMapper JSON_MAPPER = JsonMapper.builder()
            .disable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
            .disable(EnumFeature.READ_ENUMS_USING_TO_STRING, EnumFeature.WRITE_ENUMS_USING_TO_STRING)
            .changeDefaultPropertyInclusion(incl -> incl
                    .withValueInclusion(JsonInclude.Include.NON_EMPTY)
                    .withContentInclusion(JsonInclude.Include.NON_EMPTY)
            )
            .constructorDetector(ConstructorDetector.DEFAULT.withAllowImplicitWithDefaultConstructor(false))
            .build();

    public static String serializeMappingConfiguration(MappingConfiguration mappingConfiguration) {
        try {
            return JSON_MAPPER.writeValueAsString(mappingConfiguration);
        } catch (JacksonException ex) {
            // The message embeds the configuration's toString, which lists every nested entry.
            throw new DataSerializationException(
                    String.format("Error occurred while serializing mappingConfiguration %s.", mappingConfiguration),
                    ex
            );
        }
    }

    public static MappingConfiguration deserializeMappingConfiguration(String serializedMappingConfiguration) {
        try {
            // A null input returns a new configuration whose list is null, so callers always get
            // an object. Malformed JSON raises DataDeserializationException with the raw text.
            return serializedMappingConfiguration != null
                    ? JSON_MAPPER.readValue(serializedMappingConfiguration, MappingConfiguration.class)
                    : new MappingConfiguration();
        } catch (JacksonException ex) {
            throw new DataDeserializationException(
                    String.format("Error occurred while deserializing mappingConfiguration %s.", serializedMappingConfiguration),
                    ex
            );
        }
    }

    /**
     * This stays null after the no-arg constructor, and also after reading JSON that lacks this
     * key.
     */
    private List<IntegrationObjectShortInfo> agentIntegrationObjects;

    /**
     * The mapper builds entries through the no-arg constructor and setters, and callers use the
     * builder. No equals is generated, so entries compare by identity.
     */
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @Getter
    @Setter
    @ToString
    public static class IntegrationObjectShortInfo {

        private String id;
        private String title;
        private String agentId;
        private String agentSystemId;

        private String landscapeId;
        private String landscapeName;

        private String targetLandscapeItemId;
        private String targetLandscapeItemSystemDescription;

        /**
         * The field is package-private, but the class-level getter and setter still make it a JSON
         * property.
         */
        List<IntegrationObjectShortInfo> testIntegrationObjects;

    }

}
