package com.garravan.irt.pro.bpm;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.pro.bpm.dto.GetActiveProcesses;
import com.garravan.irt.pro.bpm.dto.GetActiveProcessesResponse;
import com.garravan.irt.pro.bpm.dto.GetProcessDetails;
import com.garravan.irt.pro.bpm.dto.GetProcessDetailsResponse;
import com.garravan.irt.pro.exception.ProApiException;
import jakarta.xml.bind.DatatypeConverter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import lombok.extern.slf4j.Slf4j;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.JsonNode;
import tools.jackson.dataformat.xml.XmlMapper;

/**
 * SOAP client of the process repository service of SAP PI/PO BPM (NetWeaver BPM): lists the
 * active processes and reads the details (automated activities) of one active process version.
 */
@Slf4j
@Lazy
@Component
public class BpmClient {

    static final String BPM_SERVICE_PATH = "/BPMProcessRepositoryService/ProcessRepository";
    private static final String BPM_NAMESPACE = "http://sap.com/bpm/processrepository";

    private static final XmlMapper xmlMapper = XmlMapper.builder()
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        // the answer is read as a tree, which holds one repeated element as an object, not as a list
        .enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
        .build();

    private final HttpClientsFactory httpClientsFactory;
    private final TlsSocketStrategy tlsSocketStrategy;

    public BpmClient(
        @Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory,
        TlsSocketStrategy tlsSocketStrategy
    ) {
        this.httpClientsFactory = httpClientsFactory;
        this.tlsSocketStrategy = tlsSocketStrategy;
    }

    public GetActiveProcessesResponse getActiveProcesses(ConnectionProperties properties, GetActiveProcesses request) {
        log.debug("#getActiveProcesses: properties={}", properties);
        JsonNode response = call(properties, "<bpm:getActiveProcesses/>");
        return xmlMapper.treeToValue(response, GetActiveProcessesResponse.class);
    }

    public GetProcessDetailsResponse getProcessDetails(ConnectionProperties properties, GetProcessDetails request) {
        log.debug("#getProcessDetails: activeVersionId={}, properties={}", request.getActiveVersionId(), properties);
        String operation = "<bpm:getProcessDetails><activeVersionId>"
            + StringUtils.defaultString(request.getActiveVersionId()).replace("&", "&amp;").replace("<", "&lt;")
            + "</activeVersionId></bpm:getProcessDetails>";
        JsonNode response = call(properties, operation);
        return xmlMapper.treeToValue(response, GetProcessDetailsResponse.class);
    }

    /**
     * Posts the operation in a SOAP envelope and returns the operation's response element.
     */
    private JsonNode call(ConnectionProperties properties, String operationXml) {
        String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:bpm=\""
            + BPM_NAMESPACE + "\"><soapenv:Header/><soapenv:Body>" + operationXml + "</soapenv:Body></soapenv:Envelope>";
        String url = String.format("%s://%s:%s%s", properties.getProtocol().toLowerCase(), properties.getHost(), properties.getPort(), BPM_SERVICE_PATH);

        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(new StringEntity(envelope, ContentType.TEXT_XML.withCharset(StandardCharsets.UTF_8)));
        String userToken = properties.getUsername() + ":" + properties.getPassword();
        httpPost.addHeader("Authorization", "Basic " + DatatypeConverter.printBase64Binary(userToken.getBytes(StandardCharsets.UTF_8)));

        HttpClient httpClient = httpClientsFactory.createHttpClient(tlsSocketStrategy);
        String responseBody;
        try {
            responseBody = httpClient.execute(httpPost, response -> {
                String content = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                if (response.getCode() != HttpStatus.SC_OK) {
                    throw new ProApiException(String.format("BPM service call to %s failed with status %d: %s", url, response.getCode(), content));
                }
                return content;
            });
        } catch (IOException e) {
            throw new ProApiException(String.format("BPM service call to %s failed", url), e);
        }

        JsonNode body = xmlMapper.readTree(responseBody).get("Body");
        if (body == null) {
            throw new ProApiException("BPM service response has no SOAP body: " + responseBody);
        }
        Iterator<JsonNode> elements = body.values().iterator();
        if (!elements.hasNext()) {
            throw new ProApiException("BPM service response body is empty");
        }
        return elements.next();
    }
}
