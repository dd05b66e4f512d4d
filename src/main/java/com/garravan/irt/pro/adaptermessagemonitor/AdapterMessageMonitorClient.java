package com.garravan.irt.pro.adaptermessagemonitor;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.ArrayOfAdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetLoggedMessageBytesResponse;
import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.MessageSearchReturnValue;
import com.garravan.irt.pro.exception.ProApiException;

import jakarta.xml.bind.JAXBElement;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.namespace.QName;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import tools.jackson.databind.JsonNode;
import tools.jackson.dataformat.xml.XmlMapper;

/**
 * Client of the adapter message monitoring web service of SAP PI/PO (AdapterMessageMonitoringVi,
 * /AdapterMessageMonitoring/basic?style=document): message search by id, resend, cancel, failing
 * of EOIO messages and the logged message versions, called with the agent's basic credentials.
 */
@Slf4j
@Component
public class AdapterMessageMonitorClient {

    private static final String SERVICE_PATH = "/AdapterMessageMonitoring/basic?style=document";
    private static final String SERVICE_NAMESPACE = "urn:AdapterMessageMonitoringVi";
    private static final String STRING_NAMESPACE = "urn:java/lang";
    private static final XmlMapper XML_MAPPER = new XmlMapper();

    private final HttpClientsFactory httpClientsFactory;

    public AdapterMessageMonitorClient(@Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory) {
        this.httpClientsFactory = httpClientsFactory;
    }

    /**
     * Searches messages by their message ids (not in the archive).
     */
    public MessageSearchReturnValue getMessagesByIDs(ConnectionProperties connectionProperties, List<String> messageIds) {
        log.debug("#getMessagesByIDs: messageIds={}", messageIds);
        JsonNode response = call(connectionProperties, "getMessagesByIDs",
            stringArray("messageIds", messageIds) + "<urn:referenceIds/><urn:correlationIds/><urn:archive>false</urn:archive>");
        List<AdapterFrameworkData> messages = new ArrayList<>();
        for (JsonNode node : elements(response.path("list").path("AdapterFrameworkData"))) {
            AdapterFrameworkData data = new AdapterFrameworkData();
            data.setMessageID(textElement("messageID", node));
            data.setMessageKey(textElement("messageKey", node));
            data.setReferenceID(textElement("referenceID", node));
            data.setParentID(textElement("parentID", node));
            data.setStatus(textElement("status", node));
            data.setQualityOfService(textElement("qualityOfService", node));
            data.setDirection(textElement("direction", node));
            data.setInterfaceName(textElement("name", node.path("interface")));
            messages.add(data);
        }
        ArrayOfAdapterFrameworkData array = new ArrayOfAdapterFrameworkData();
        array.setAdapterFrameworkData(messages);
        MessageSearchReturnValue result = new MessageSearchReturnValue();
        result.setList(new JAXBElement<>(new QName("list"), ArrayOfAdapterFrameworkData.class, array));
        JsonNode warning = response.path("warning");
        result.setWarning(warning.isMissingNode() ? null : Boolean.valueOf(warning.asString()));
        return result;
    }

    /**
     * Resends the messages with the given message keys.
     */
    public void resendMessages(ConnectionProperties connectionProperties, List<String> messageKeys) {
        log.debug("#resendMessages: messageKeys={}", messageKeys);
        call(connectionProperties, "resendMessages", stringArray("messageKeys", messageKeys));
    }

    /**
     * Cancels the messages with the given message keys.
     */
    public void cancelMessages(ConnectionProperties connectionProperties, List<String> messageKeys) {
        log.debug("#cancelMessages: messageKeys={}", messageKeys);
        call(connectionProperties, "cancelMessages", stringArray("messageKeys", messageKeys));
    }

    /**
     * Sets an exactly-once-in-order message to failed, which releases its queue.
     */
    public void failEoioMessage(ConnectionProperties connectionProperties, String messageKey) {
        log.debug("#failEoioMessage: messageKey={}", messageKey);
        call(connectionProperties, "failEoioMessage", element("messageKey", messageKey) + "<urn:archive>false</urn:archive>");
    }

    /**
     * The message as logged under the given version (log stage caption, e.g. "BI"); the response
     * is null when nothing was logged under it.
     */
    public GetLoggedMessageBytesResponse getLoggedMessageBytes(ConnectionProperties connectionProperties, String messageKey, String version) {
        log.debug("#getLoggedMessageBytes: messageKey={}, version={}", messageKey, version);
        JsonNode response = call(connectionProperties, "getLoggedMessageBytes",
            element("messageKey", messageKey) + element("version", version) + "<urn:archive>false</urn:archive>");
        GetLoggedMessageBytesResponse result = new GetLoggedMessageBytesResponse();
        String encoded = response.isValueNode() ? response.asString() : null;
        result.setResponse(StringUtils.isBlank(encoded) ? null : Base64.getMimeDecoder().decode(encoded));
        return result;
    }

    /**
     * Posts one operation and returns the Response element of its answer (a missing node when
     * the operation returns nothing).
     */
    private JsonNode call(ConnectionProperties connectionProperties, String operation, String content) {
        String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"" + SERVICE_NAMESPACE
            + "\" xmlns:lang=\"" + STRING_NAMESPACE + "\"><soapenv:Header/><soapenv:Body><urn:" + operation + ">" + content
            + "</urn:" + operation + "></soapenv:Body></soapenv:Envelope>";
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_XML);
        headers.set("SOAPAction", "\"" + SERVICE_NAMESPACE + "/AdapterMessageMonitoringVi/" + operation + "\"");
        headers.setBasicAuth(connectionProperties.getUsername(), StringUtils.defaultString(connectionProperties.getPassword()), StandardCharsets.UTF_8);
        RestTemplate restTemplate = httpClientsFactory.createRestTemplate(false);
        String answer;
        try {
            answer = restTemplate.exchange(connectionProperties.getBaseUrl() + SERVICE_PATH, HttpMethod.POST,
                new HttpEntity<>(envelope, headers), String.class).getBody();
        } catch (RestClientException ex) {
            throw new ProApiException(String.format("%s of the adapter message monitor failed: %s", operation, ex.getMessage()), ex);
        }
        JsonNode body = XML_MAPPER.readTree(StringUtils.defaultString(answer)).path("Body");
        if (body.has("Fault")) {
            throw new ProApiException(String.format("%s of the adapter message monitor failed: %s", operation,
                body.path("Fault").path("faultstring").asString()));
        }
        return body.path(operation + "Response").path("Response");
    }

    private static String element(String name, String value) {
        return "<urn:" + name + ">" + StringEscapeUtils.escapeXml10(StringUtils.defaultString(value)) + "</urn:" + name + ">";
    }

    private static String stringArray(String name, List<String> values) {
        StringBuilder xml = new StringBuilder("<urn:" + name + ">");
        values.forEach(value -> xml.append("<lang:String>").append(StringEscapeUtils.escapeXml10(value)).append("</lang:String>"));
        return xml.append("</urn:").append(name).append(">").toString();
    }

    private static List<JsonNode> elements(JsonNode node) {
        List<JsonNode> result = new ArrayList<>();
        if (node.isArray()) {
            node.forEach(result::add);
        } else if (!node.isMissingNode() && !node.isNull()) {
            result.add(node);
        }
        return result;
    }

    private static JAXBElement<String> textElement(String name, JsonNode parent) {
        JsonNode value = parent.path(name);
        if (value.isMissingNode() || value.isNull() || !value.isValueNode()) {
            return null;
        }
        return new JAXBElement<>(new QName(name), String.class, value.asString());
    }
}
