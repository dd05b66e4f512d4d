/*
 * Derives a display endpoint for a TPM channel from the JSON in its raw payload, read from
 * ConfigurationProperties.allAttributes. The adapter type and direction decide which attribute is
 * used. AS2 receivers give receipientURL, receivers of the listed adapter types give address, and
 * SFTP in either direction gives host and path joined by a space. Any other channel, or a blank
 * value, gives null.
 */
package com.garravan.irt.service.b2b.businessentities;

import com.garravan.integration.tpm.entity.trading.Channel;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

public final class CommunicationEndpointResolver {

    private static final JsonMapper JSON_MAPPER = JsonMapper.builder().build();
    private static final String RECEIVER_DIRECTION = "Receiver";
    private static final String AS2_ADAPTER_TYPE = "AS2";
    private static final String SFTP_ADAPTER_TYPE = "SFTP";
    private static final Set<String> ADDRESS_RECEIVER_ADAPTER_TYPES = Set.of(
            "Process_Direct",
            "IDOC",
            "SOAP_1.x",
            "SAP RM"
    );

    private CommunicationEndpointResolver() {
    }

    public static String resolveEndpoint(Channel channel) {
        String adapterType = channel.getAdapterType();
        boolean isReceiver = RECEIVER_DIRECTION.equals(channel.getDirection());

        if (AS2_ADAPTER_TYPE.equals(adapterType) && isReceiver) {
            return getAttributeValue(getConfigurationAttributes(channel), "receipientURL");
        }
        // The null check is needed because a Set.of set throws NullPointerException from
        // contains(null).
        if (adapterType != null && ADDRESS_RECEIVER_ADAPTER_TYPES.contains(adapterType) && isReceiver) {
            return getAttributeValue(getConfigurationAttributes(channel), "address");
        }
        if (SFTP_ADAPTER_TYPE.equals(adapterType)) {
            JsonNode attributes = getConfigurationAttributes(channel);
            String endpoint = Stream.of(
                    getAttributeValue(attributes, "host"),
                    getAttributeValue(attributes, "path")
                )
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.joining(" "));
            // When both parts are blank, joining yields an empty string, which becomes null. A
            // host alone gives just the host, with no trailing space.
            return StringUtils.defaultIfEmpty(endpoint, null);
        }
        return null;
    }

    private static JsonNode getConfigurationAttributes(Channel channel) {
        // path returns a missing node rather than null for absent keys, so a payload without these
        // sections makes getAttributeValue return null instead of throwing.
        return JSON_MAPPER.readTree(channel.getRawPayload())
                .path("ConfigurationProperties")
                .path("allAttributes");
    }

    private static String getAttributeValue(JsonNode attributes, String attributeName) {
        // stringValue(null) falls back to null when the node is missing or not a string, and blank
        // strings are also reduced to null.
        String value = attributes.path(attributeName).path("value").stringValue(null);
        return StringUtils.isNotBlank(value) ? value : null;
    }
}
