package com.garravan.irt.pro.channeladminservlet;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.pro.channeladminservlet.dto.ActivationStateType;
import com.garravan.irt.pro.channeladminservlet.dto.ChannelStateType;
import com.garravan.irt.pro.channeladminservlet.dto.ChannelType;
import com.garravan.irt.pro.exception.ProApiException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;

import tools.jackson.databind.JsonNode;
import tools.jackson.dataformat.xml.XmlMapper;

/**
 * Client of the channel administration servlet of the PI/PO adapter framework
 * (/AdapterFramework/ChannelAdminServlet), which reports the state of the communication channels.
 */
@Slf4j
@Component
public class ChannelAdminServletClient {

    private static final String CHANNEL_STATUS_PATH = "/AdapterFramework/ChannelAdminServlet?party=*&service=*&channel=*&action=status&showProcessLog=true";
    private static final XmlMapper XML_MAPPER = new XmlMapper();

    private final HttpClientsFactory httpClientsFactory;

    public ChannelAdminServletClient(@Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory) {
        this.httpClientsFactory = httpClientsFactory;
    }

    /**
     * The status of every channel of the adapter framework; throws ProApiException when the
     * servlet can't be read.
     */
    public List<ChannelType> getAllChannels(ConnectionProperties connectionProperties) {
        log.debug("#getAllChannels: host={}", connectionProperties.getHost());
        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth(connectionProperties.getUsername(), StringUtils.defaultString(connectionProperties.getPassword()), StandardCharsets.UTF_8);
        String answer;
        try {
            answer = httpClientsFactory.createRestTemplate(false)
                .exchange(connectionProperties.getBaseUrl() + CHANNEL_STATUS_PATH, HttpMethod.GET, new HttpEntity<>(headers), String.class)
                .getBody();
        } catch (RestClientException ex) {
            throw new ProApiException(String.format("Channel status of %s could not be read: %s", connectionProperties.getHost(), ex.getMessage()), ex);
        }
        JsonNode channels;
        try {
            channels = XML_MAPPER.readTree(StringUtils.defaultString(answer)).path("Channels").path("Channel");
        } catch (RuntimeException ex) {
            throw new ProApiException(String.format("Channel status of %s could not be parsed: %s", connectionProperties.getHost(), ex.getMessage()), ex);
        }
        List<ChannelType> result = new ArrayList<>();
        List<JsonNode> nodes = new ArrayList<>();
        if (channels.isArray()) {
            channels.forEach(nodes::add);
        } else if (channels.isObject()) {
            nodes.add(channels);
        }
        for (JsonNode node : nodes) {
            ChannelType channel = new ChannelType();
            channel.setParty(StringUtils.defaultString(text(node, "Party")));
            channel.setService(text(node, "Service"));
            channel.setChannelName(text(node, "ChannelName"));
            channel.setChannelID(text(node, "ChannelID"));
            channel.setAdapterType(text(node, "AdapterType"));
            channel.setDirection(text(node, "Direction"));
            channel.setActivationState(toEnum(text(node, "ActivationState"), ActivationStateType.values(), ActivationStateType::fromValue));
            channel.setChannelState(toEnum(text(node, "ChannelState"), ChannelStateType.values(), ChannelStateType::fromValue));
            channel.setShortLog(text(node, "ShortLog"));
            result.add(channel);
        }
        return result;
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.path(field);
        return value.isValueNode() ? value.asString() : null;
    }

    /**
     * A state the enum doesn't know gives null rather than failing the whole list.
     */
    private static <E extends Enum<E>> E toEnum(String value, E[] values, Function<String, E> parser) {
        if (StringUtils.isBlank(value)
            || Arrays.stream(values).noneMatch(candidate -> candidate.name().equalsIgnoreCase(value.trim()))) {
            return null;
        }
        return parser.apply(value);
    }
}
