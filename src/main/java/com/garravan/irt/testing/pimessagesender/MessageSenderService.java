package com.garravan.irt.testing.pimessagesender;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.MessageSearchReturnValue;
import com.garravan.irt.testing.pimessagesender.dto.CheckMessageResult;
import com.garravan.irt.testing.pimessagesender.dto.SendMessageResult;
import com.garravan.irt.util.ConnectionPropertiesUtils;
import com.opencsv.CSVReaderHeaderAware;
import com.opencsv.exceptions.CsvValidationException;

import jakarta.xml.bind.JAXBElement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Sends messages to PRO (PI/PO) systems and checks the state of sent messages, both from CSV
 * uploads with a header row.
 * <p>
 * Send upload columns: agentSystemId, senderParty, senderComponent, receiverParty,
 * receiverComponent, interfaceName, interfaceNamespace, payload. Each row is posted to the SOAP
 * adapter of the agent ({@code /XISOAPAdapter/MessageServlet} with the header as query
 * parameters); a payload that is not a SOAP envelope is wrapped in one.
 * <p>
 * Check upload columns: agentSystemId, messageId; the messages are looked up in the adapter
 * message monitor of the agent.
 */
@Slf4j
@Service
public class MessageSenderService {

    private static final String SOAP_ADAPTER_PATH = "/XISOAPAdapter/MessageServlet";
    private static final String SOAP_ENVELOPE_START = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Header/><soapenv:Body>";
    private static final String SOAP_ENVELOPE_END = "</soapenv:Body></soapenv:Envelope>";

    private final AgentDao agentDao;
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;
    private final HttpClientsFactory httpClientsFactory;

    public MessageSenderService(
        AgentDao agentDao,
        AdapterMessageMonitorClient adapterMessageMonitorClient,
        @Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory
    ) {
        this.agentDao = agentDao;
        this.adapterMessageMonitorClient = adapterMessageMonitorClient;
        this.httpClientsFactory = httpClientsFactory;
    }

    /**
     * Sends every row of the upload in order; a failing row is reported and the next one is sent.
     */
    public List<SendMessageResult> sendMessages(InputStream csvInputStream, String organizationId) throws IOException {
        List<Map<String, String>> rows = readRows(csvInputStream);
        Map<String, Agent> agentsBySystemId = new HashMap<>();
        List<SendMessageResult> results = new ArrayList<>();
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            Map<String, String> row = rows.get(rowIndex);
            SendMessageResult result = SendMessageResult.builder()
                .rowNumber(rowIndex + 1)
                .agentSystemId(row.get("agentSystemId"))
                .senderParty(row.get("senderParty"))
                .senderComponent(row.get("senderComponent"))
                .receiverParty(row.get("receiverParty"))
                .receiverComponent(row.get("receiverComponent"))
                .interfaceName(row.get("interfaceName"))
                .interfaceNamespace(row.get("interfaceNamespace"))
                .build();
            try {
                if (StringUtils.isAnyBlank(result.getSenderComponent(), result.getInterfaceName(), result.getInterfaceNamespace())) {
                    throw new ApplicationException("senderComponent, interfaceName and interfaceNamespace are required");
                }
                Agent agent = agentsBySystemId.computeIfAbsent(result.getAgentSystemId(), systemId -> findProAgent(systemId, organizationId));
                ResponseEntity<String> response = sendToSoapAdapter(agent, result, row.get("payload"));
                result.setHttpStatus(response.getStatusCode().value());
                result.setSent(true);
            } catch (HttpStatusCodeException ex) {
                result.setHttpStatus(ex.getStatusCode().value());
                result.setErrorMessage(StringUtils.defaultIfBlank(ex.getResponseBodyAsString(), ex.getMessage()));
            } catch (Exception ex) {
                log.warn("Message of row {} was not sent: {}", rowIndex + 1, ex.getMessage());
                result.setErrorMessage(ex.getMessage());
            }
            results.add(result);
        }
        return results;
    }

    /**
     * Posts one message to the SOAP adapter of the PRO agent with the sender, receiver and
     * interface of the header as query parameters; the test message sender sends recorded PI
     * messages through it too.
     */
    public ResponseEntity<String> sendToSoapAdapter(Agent agent, SendMessageResult header, String payload) {
        ConnectionProperties connectionProperties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);
        String url = UriComponentsBuilder.fromUriString(connectionProperties.getBaseUrl() + SOAP_ADAPTER_PATH)
            .queryParam("senderParty", StringUtils.defaultString(header.getSenderParty()))
            .queryParam("senderService", header.getSenderComponent())
            .queryParam("receiverParty", StringUtils.defaultString(header.getReceiverParty()))
            .queryParam("receiverService", StringUtils.defaultString(header.getReceiverComponent()))
            .queryParam("interface", header.getInterfaceName())
            .queryParam("interfaceNamespace", header.getInterfaceNamespace())
            .encode()
            .toUriString();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_XML);
        headers.set("SOAPAction", "\"http://sap.com/xi/WebService/soap1.1\"");
        headers.setBasicAuth(connectionProperties.getUsername(), StringUtils.defaultString(connectionProperties.getPassword()), StandardCharsets.UTF_8);
        return httpClientsFactory.createRestTemplate(false).exchange(
            url, HttpMethod.POST, new HttpEntity<>(toSoapEnvelope(payload), headers), String.class
        );
    }

    /**
     * Looks the message ids of the upload up per agent; ids the monitor doesn't know are reported
     * as not found.
     */
    public List<CheckMessageResult> checkMessages(byte[] csvPayload, String organizationId) throws IOException {
        List<Map<String, String>> rows = readRows(new ByteArrayInputStream(csvPayload));
        List<CheckMessageResult> results = new ArrayList<>();
        Map<String, List<CheckMessageResult>> resultsBySystemId = new LinkedHashMap<>();
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            Map<String, String> row = rows.get(rowIndex);
            CheckMessageResult result = CheckMessageResult.builder()
                .rowNumber(rowIndex + 1)
                .agentSystemId(row.get("agentSystemId"))
                .messageId(StringUtils.trimToEmpty(row.get("messageId")))
                .build();
            results.add(result);
            if (result.getMessageId().isEmpty()) {
                result.setErrorMessage("messageId is required");
            } else {
                resultsBySystemId.computeIfAbsent(StringUtils.defaultString(result.getAgentSystemId()), systemId -> new ArrayList<>()).add(result);
            }
        }
        resultsBySystemId.forEach((systemId, agentResults) -> {
            try {
                Agent agent = findProAgent(systemId, organizationId);
                MessageSearchReturnValue searchResult = adapterMessageMonitorClient.getMessagesByIDs(
                    ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent),
                    agentResults.stream().map(CheckMessageResult::getMessageId).distinct().toList()
                );
                Map<String, AdapterFrameworkData> messagesById = new HashMap<>();
                if (searchResult.getList() != null && searchResult.getList().getValue() != null
                    && searchResult.getList().getValue().getAdapterFrameworkData() != null) {
                    for (AdapterFrameworkData message : searchResult.getList().getValue().getAdapterFrameworkData()) {
                        messagesById.putIfAbsent(value(message.getMessageID()), message);
                    }
                }
                for (CheckMessageResult result : agentResults) {
                    AdapterFrameworkData message = messagesById.get(result.getMessageId());
                    result.setFound(message != null);
                    if (message != null) {
                        result.setStatus(value(message.getStatus()));
                        result.setQualityOfService(value(message.getQualityOfService()));
                    }
                }
            } catch (Exception ex) {
                log.warn("Messages of agent {} were not checked: {}", systemId, ex.getMessage());
                agentResults.forEach(result -> result.setErrorMessage(ex.getMessage()));
            }
        });
        return results;
    }

    private Agent findProAgent(String agentSystemId, String organizationId) {
        if (StringUtils.isBlank(agentSystemId)) {
            throw new ApplicationException("agentSystemId is required");
        }
        Agent agent = agentDao.getBySystemIdAndOrganizationId(agentSystemId, organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Agent with system id %s was not found", agentSystemId));
        }
        if (!Platform.PRO.equals(agent.getPlatform())) {
            throw new ApplicationException(String.format("Agent %s is not a PRO system", agentSystemId));
        }
        return agent;
    }

    private static List<Map<String, String>> readRows(InputStream csvInputStream) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        try (CSVReaderHeaderAware csvReader = new CSVReaderHeaderAware(new InputStreamReader(csvInputStream, StandardCharsets.UTF_8))) {
            Map<String, String> row;
            while ((row = csvReader.readMap()) != null) {
                rows.add(row);
            }
        } catch (CsvValidationException ex) {
            throw new ApplicationException("The uploaded CSV is not valid: " + ex.getMessage(), ex);
        }
        return rows;
    }

    private static String toSoapEnvelope(String payload) {
        String trimmed = StringUtils.trimToEmpty(payload);
        if (StringUtils.containsIgnoreCase(StringUtils.substringBefore(trimmed, ">"), "Envelope")) {
            return trimmed;
        }
        return SOAP_ENVELOPE_START + trimmed + SOAP_ENVELOPE_END;
    }

    private static String value(JAXBElement<String> element) {
        return element != null ? element.getValue() : null;
    }
}
