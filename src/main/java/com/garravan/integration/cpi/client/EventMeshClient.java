package com.garravan.integration.cpi.client;

import com.garravan.integration.common.factory.HttpClientsFactory;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

import tools.jackson.databind.JsonNode;

/**
 * Client for Event Mesh queues and topics of the tenant; registered as a bean, its requests go through the shared CPI helpers.
 * Uses the Event Mesh REST APIs (management API for queues, messaging API for publishing and consuming) with an OAuth
 * client credentials token per call.
 */
public class EventMeshClient extends AbstractCpiClient {

    private static final String QUEUES_PATH = "/hub/rest/api/v1/management/messaging/queues/";
    private static final String MESSAGING_PATH = "/messagingrest/v1";

    public EventMeshClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    /**
     * Where and how to call one Event Mesh API: its base url, the token url and the OAuth client.
     */
    public record Connection(String url, String tokenUrl, String clientId, String clientSecret) {
    }

    /**
     * One consumed message: its id, the headers of the response and the body as text.
     */
    public record Message(String messageId, Map<String, Object> headers, String body) {
    }

    public void createQueue(Connection connection, String queueName) {
        HttpHeaders headers = authorizedHeaders(connection);
        headers.setContentType(MediaType.APPLICATION_JSON);
        restTemplate().exchange(URI.create(connection.url() + QUEUES_PATH + encodeSegment(queueName)), HttpMethod.PUT,
            new HttpEntity<>("{}", headers), String.class);
    }

    public void deleteQueue(Connection connection, String queueName) {
        restTemplate().exchange(URI.create(connection.url() + QUEUES_PATH + encodeSegment(queueName)), HttpMethod.DELETE,
            new HttpEntity<>(authorizedHeaders(connection)), String.class);
    }

    public void publishToTopic(Connection connection, String topic, String body, Map<String, String> messageHeaders) {
        publish(connection, MESSAGING_PATH + "/topics/" + encodeSegment(topic) + "/messages", body, messageHeaders);
    }

    public void publishToQueue(Connection connection, String queueName, String body, Map<String, String> messageHeaders) {
        publish(connection, MESSAGING_PATH + "/queues/" + encodeSegment(queueName) + "/messages", body, messageHeaders);
    }

    /**
     * Consumes up to maxMessages with QoS 1 without acknowledging them, so the broker redelivers them later.
     */
    public List<Message> consumeWithoutAcknowledge(Connection connection, String queueName, int maxMessages) {
        List<Message> messages = new ArrayList<>();
        URI url = URI.create(connection.url() + MESSAGING_PATH + "/queues/" + encodeSegment(queueName) + "/messages/consumption");
        HttpHeaders headers = authorizedHeaders(connection);
        headers.set("x-qos", "1");
        for (int i = 0; i < maxMessages; i++) {
            ResponseEntity<String> response = restTemplate().exchange(url, HttpMethod.POST, new HttpEntity<>(headers), String.class);
            if (response.getStatusCode().value() != HttpStatus.OK.value()) {
                break;
            }
            Map<String, Object> responseHeaders = new LinkedHashMap<>();
            response.getHeaders().forEach((name, values) -> responseHeaders.put(name, values.size() == 1 ? values.get(0) : values));
            messages.add(new Message(response.getHeaders().getFirst("x-message-id"), responseHeaders, response.getBody()));
        }
        return messages;
    }

    private void publish(Connection connection, String path, String body, Map<String, String> messageHeaders) {
        HttpHeaders headers = authorizedHeaders(connection);
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("x-qos", "1");
        if (messageHeaders != null) {
            messageHeaders.forEach(headers::set);
        }
        restTemplate().exchange(URI.create(connection.url() + path), HttpMethod.POST, new HttpEntity<>(body, headers), String.class);
    }

    private HttpHeaders authorizedHeaders(Connection connection) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(fetchToken(connection));
        return headers;
    }

    private String fetchToken(Connection connection) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth(connection.clientId(), connection.clientSecret(), StandardCharsets.UTF_8);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("grant_type", "client_credentials");
        String tokenUrl = StringUtils.removeEnd(connection.tokenUrl(), "/");
        if (!tokenUrl.endsWith("/oauth/token")) {
            tokenUrl += "/oauth/token";
        }
        String response = restTemplate().postForObject(tokenUrl, new HttpEntity<>(form, headers), String.class);
        JsonNode token = JSON_MAPPER.readTree(response).get("access_token");
        if (token == null) {
            throw new IllegalStateException("No access token returned by " + tokenUrl);
        }
        return token.asString();
    }

    private RestTemplate restTemplate() {
        return httpClientsFactory.createRestTemplate(false);
    }

    /**
     * Encodes one path segment; the urls are then passed as URI so that the template expansion of
     * RestTemplate does not encode the percent signs a second time ("a/b" must arrive as a%2Fb).
     */
    private static String encodeSegment(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
