package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.exception.DirectoryOperationException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.PropertyNamingStrategies;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.dataformat.xml.XmlMapper;

/**
 * What the Integration Directory clients of SAP PI/PO share: the SOAP services of the Directory
 * API (/{Object}InService/{Object}InImplBean, namespace http://sap.com/xi/BASIS) called with basic
 * authentication, requests and answers written and read with Jackson XML (element names in
 * upper camel case as the API names them).
 */
public abstract class DirectoryBaseClient {

    protected static final String BASIS_NAMESPACE = "http://sap.com/xi/BASIS";
    protected static final XmlMapper XML_MAPPER = XmlMapper.builder()
        .propertyNamingStrategy(PropertyNamingStrategies.UPPER_CAMEL_CASE)
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        // a tree read from XML holds one repeated element as an object, not as a list
        .enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
        // the API writes enumeration values capitalized ("Sender")
        .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
        // the API repeats the elements of a list without a wrapping element, as it answers them
        .defaultUseWrapper(false)
        .build();

    protected final HttpClientsFactory httpClientsFactory;
    private final String service;

    /**
     * service is the object name of the service, e.g. "CommunicationChannel".
     */
    protected DirectoryBaseClient(HttpClientsFactory httpClientsFactory, String service) {
        this.httpClientsFactory = httpClientsFactory;
        this.service = service;
    }

    /**
     * Calls one operation with the given request content (XML elements) and returns the content
     * of the SOAP body of the answer.
     */
    protected JsonNode call(ConnectionProperties connectionProperties, String operation, String requestContent) {
        String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:bas=\"" + BASIS_NAMESPACE + "\">"
            + "<soapenv:Header/><soapenv:Body><bas:" + operation + ">" + requestContent + "</bas:" + operation + "></soapenv:Body></soapenv:Envelope>";
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_XML);
        headers.set("SOAPAction", "http://sap.com/xi/WebService/xi.basis/" + operation);
        headers.setBasicAuth(connectionProperties.getUsername(), StringUtils.defaultString(connectionProperties.getPassword()), StandardCharsets.UTF_8);
        RestTemplate restTemplate = httpClientsFactory.createRestTemplate(false);
        String url = String.format("%s/%sInService/%sInImplBean", connectionProperties.getBaseUrl(), service, service);
        String answer;
        try {
            answer = restTemplate.exchange(url, HttpMethod.POST, new HttpEntity<>(envelope, headers), String.class).getBody();
        } catch (RestClientException ex) {
            throw new DirectoryOperationException(String.format("%s of %s failed: %s", operation, service, ex.getMessage()), ex);
        }
        JsonNode body = XML_MAPPER.readTree(StringUtils.defaultString(answer)).path("Body");
        JsonNode content = body.isObject() && body.size() > 0 ? body.values().iterator().next() : body;
        if (body.has("Fault")) {
            throw new DirectoryOperationException(text(body.path("Fault"), "faultstring"), List.of(), body.path("Fault"));
        }
        return content;
    }

    /**
     * Writes one object as an XML element of the given name.
     */
    protected static String toXml(String elementName, Object value) {
        if (value instanceof String text) {
            return "<" + elementName + ">" + StringEscapeUtils.escapeXml10(text) + "</" + elementName + ">";
        }
        return XML_MAPPER.writer().withRootName(elementName).writeValueAsString(value);
    }

    protected static String toXml(String elementName, List<?> values) {
        StringBuilder xml = new StringBuilder();
        values.forEach(value -> xml.append(toXml(elementName, value)));
        return xml.toString();
    }

    /**
     * The elements of the given name in an answer, one or many, converted to the type.
     */
    protected static <T> List<T> readList(JsonNode content, String elementName, Class<T> type) {
        JsonNode elements = content.path(elementName);
        List<T> result = new ArrayList<>();
        if (elements.isArray()) {
            elements.forEach(element -> result.add(XML_MAPPER.convertValue(element, type)));
        } else if (!elements.isMissingNode() && !elements.isNull()) {
            result.add(XML_MAPPER.convertValue(elements, type));
        }
        return result;
    }

    /**
     * Reads objects by their ids (the {Object}Read operation, user read context).
     */
    protected <T> List<T> read(ConnectionProperties connectionProperties, String idElement, List<?> ids, Class<T> type) {
        JsonNode content = call(connectionProperties, service + "ReadRequest", "<ReadContext>User</ReadContext>" + toXml(idElement, ids));
        return readList(content, service, type);
    }

    /**
     * Every object of the service as the directory returns it (user read context): the ids the
     * {Object}Query operation answers to a query without criteria, read back with {Object}Read.
     */
    public List<DirectoryObject> readAll(ConnectionProperties connectionProperties) {
        JsonNode ids = call(connectionProperties, service + "QueryRequest", "");
        StringBuilder idsXml = new StringBuilder();
        for (String idElement : ids.propertyNames()) {
            readList(ids, idElement, JsonNode.class).forEach(id -> idsXml.append(toXml(idElement, id)));
        }
        List<DirectoryObject> objects = new ArrayList<>();
        if (idsXml.isEmpty()) {
            return objects;
        }
        JsonNode content = call(connectionProperties, service + "ReadRequest", "<ReadContext>User</ReadContext>" + idsXml);
        for (JsonNode object : readList(content, service, JsonNode.class)) {
            objects.add(new DirectoryObject(object, XML_MAPPER.writer().withRootName(service).writeValueAsString(object)));
        }
        return objects;
    }

    protected ConfigurationObjectModifyOut delete(ConnectionProperties connectionProperties, String idElement, List<?> ids, ChangeListID changeListId) {
        return modify(connectionProperties, "DeleteRequest", changeListXml(changeListId) + toXml(idElement, ids));
    }

    /**
     * Changes the objects that exist and creates the others (only creates with createOnly).
     */
    protected ConfigurationObjectModifyOut saveOrUpdateObjects(ConnectionProperties connectionProperties, List<?> objects,
                                                        ChangeListID changeListId, boolean createOnly) {
        String content = changeListXml(changeListId) + toXml(service, objects);
        if (!createOnly) {
            try {
                return modify(connectionProperties, "ChangeRequest", content);
            } catch (DirectoryOperationException ex) {
                // not there yet: created below
            }
        }
        return modify(connectionProperties, "CreateRequest", content);
    }

    private ConfigurationObjectModifyOut modify(ConnectionProperties connectionProperties, String operation, String content) {
        JsonNode answer = call(connectionProperties, service + operation, content);
        ConfigurationObjectModifyOut result = XML_MAPPER.convertValue(answer, ConfigurationObjectModifyOut.class);
        if (result.hasErrors()) {
            throw new DirectoryOperationException(service + operation + " failed", result.getMessages(), answer.path("LogMessageCollection"));
        }
        return result;
    }

    /**
     * The change list id element of a modify request: the id as text, nothing without a change
     * list.
     */
    private static String changeListXml(ChangeListID changeListId) {
        return changeListId == null || changeListId.getChangeListID() == null ? "" : toXml("ChangeListID", changeListId.getChangeListID());
    }

    protected static String text(JsonNode node, String field) {
        JsonNode value = node.path(field);
        return value.isMissingNode() || value.isNull() ? null : value.asString();
    }

    /**
     * A directory object: its tree (element names as the API writes them) and its XML.
     */
    public record DirectoryObject(JsonNode tree, String xml) {

        /**
         * The object as the type of the service reads it.
         */
        public <T> T as(Class<T> type) {
            return XML_MAPPER.convertValue(tree, type);
        }
    }
}
