package com.garravan.integration.tpm.entity.trading;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Create communication request.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateCommunicationRequest {

    private String direction;
    private String adapterType;
    private String name;
    private String alias;
    private String securityConfigurationMode;
    private String as2PartnerId;
    /**
     * The adapter attributes of the communication, by attribute name (named as TPM answers them
     * in the channel, where CommunicationEndpointResolver reads them).
     */
    @Builder.Default
    @JsonProperty("ConfigurationProperties")
    private ConfigurationProperties configurationProperties = new ConfigurationProperties();
    private String userAccount;

    /**
     * The adapter attributes of a communication.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ConfigurationProperties {

        private Map<String, Attribute> allAttributes = new LinkedHashMap<>();
    }

    /**
     * One adapter attribute: its type, value and whether it is required (null leaves it open).
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Attribute {

        private String type;
        private String value;
        private Boolean isRequired;
    }
}
