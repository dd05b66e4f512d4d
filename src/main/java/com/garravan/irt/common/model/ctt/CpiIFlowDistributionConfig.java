package com.garravan.irt.common.model.ctt;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.ObjectWriter;
import tools.jackson.databind.cfg.ConstructorDetector;
import tools.jackson.databind.json.JsonMapper;

/**
 * Represents the configuration for distributing a CPI IFlow from a source to target systems.
 * Contains metadata, configuration parameters, and deployment results.
 */
@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@ToString
public class CpiIFlowDistributionConfig implements Serializable {

    /**
     * Pre-configured JSON mapper for serializing and deserializing CPI IFlow distribution configuration data.
     * Accepts null values for primitives and trailing tokens after the root value. Properties are not
     * sorted alphabetically. Implicit constructor detection is not allowed when a default constructor exists.
     * The ObjectWriter used in getPayloadFromCpiIFlowDistributionConfig applies pretty-printing.
     */
    protected static final ObjectMapper JSON_MAPPER = JsonMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
            .disable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
            .disable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
            .constructorDetector(ConstructorDetector.DEFAULT.withAllowImplicitWithDefaultConstructor(false))
            .build();

    private String sourceIFlowTechnicalName;
    private List<CpiIFlowDistributionConfigurationParameterData> distributionConfigurationParameters;
    private List<CpiIFlowMetaData> cpiIFlowMetaDataList;
    /**
     * Keyed by technical name, like the warnings and error maps below; a JSON object with a
     * repeated key keeps only one value.
     */
    private Map<String, String> technicalNameToActualObjectIdMap;
    /**
     * Defaults to false, and stays false when the payload omits this flag or sets it to null.
     */
    private boolean deployUploadedObjects = false;
    private boolean updateTargetObjectsAutomatically = false;
    private Map<String, String> technicalNameToExternalConfigurationWarningsMap;
    private String changeStateWarningMessage;
    private Map<String, String> targetIflowUploadErrorsMap;
    private Map<String, String> targetIflowDeploymentErrorsMap;
    private String errorMessage;
    private List<String> deployedIFlows;

    /**
     * Converts the configuration object to a byte array using the shared JSON mapper.
     *
     * @param cpiIFlowDistributionConfig the configuration to serialize
     * @return byte array representation of the JSON payload
     * @throws DataSerializationException if serialization fails
     */
    @JsonIgnore
    public static byte[] getPayloadFromCpiIFlowDistributionConfig(CpiIFlowDistributionConfig cpiIFlowDistributionConfig) {
        try {
            // The pretty printer adds line breaks and indentation, so the output is larger than
            // compact JSON; the reading side accepts either form.
            ObjectWriter objectWriter = JSON_MAPPER.writerWithDefaultPrettyPrinter();
            String jsonStr = objectWriter.writeValueAsString(cpiIFlowDistributionConfig);
            return jsonStr.getBytes(StandardCharsets.UTF_8);
        } catch (JacksonException ex) {
            // The message embeds toString() of the config, which lists every field including the
            // error maps and lists.
            throw new DataSerializationException(String.format("Error occurred while serializing cpi IFlow distribution configuration: %s.", cpiIFlowDistributionConfig), ex);
        }
    }

    /**
     * Parses the configuration from a byte array payload into a {@link CpiIFlowDistributionConfig} object using the shared JSON mapper.
     *
     * @param payload byte array containing the JSON representation
     * @return the deserialized {@code CpiIFlowDistributionConfig} object
     * @throws DataDeserializationException if deserialization fails
     */
    @JsonIgnore
    public static CpiIFlowDistributionConfig getCpiIFlowDistributionConfigFromPayload(byte[] payload) {
        // Decoding to a String first lets the failure message quote the whole payload text; input
        // that is not valid UTF-8 becomes replacement characters rather than an error.
        String jsonStr = new String(payload, StandardCharsets.UTF_8);
        try {
            // FAIL_ON_TRAILING_TOKENS is disabled, so anything after the first complete JSON value
            // is ignored rather than rejected; FAIL_ON_NULL_FOR_PRIMITIVES is disabled, so a null
            // for either boolean flag leaves it false.
            return JSON_MAPPER.readValue(jsonStr, CpiIFlowDistributionConfig.class);
        } catch (JacksonException ex) {
            // The message embeds the full payload, so very large inputs produce equally large
            // exception messages.
            throw new DataDeserializationException(String.format("Error occurred while deserializing cpi IFlow distribution configuration: %s.", jsonStr), ex);
        }
    }
}
