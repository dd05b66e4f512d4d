package com.garravan.irt.testing.messagesending.application;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.client.HttpMessageSender;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.testingtool.messagesending.RequestBodyContentType;
import com.garravan.irt.common.model.testingtool.messagesending.RequestMethod;
import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.common.model.testingtool.messagesending.SupportedAdapterType;
import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageRequestLiveRunRequest;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.SendMessageRequestDao;
import com.garravan.irt.testing.messagesending.application.dto.SendMessageRequestLiveRunResult;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.CommonMessageAdapter;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * Sends the message of a send message request to the endpoint of its test object on the CPI
 * runtime of the test system, with the request's method, headers and payload, and returns the
 * answer. Every message gets its own SAP_MplCorrelationId; a message sent for recording also gets
 * the id of its message processing log, under which the recording finds it.
 */
@Slf4j
@Service
public class SendMessageRequestSenderService {

    private static final String CORRELATION_ID_HEADER = "SAP_MplCorrelationId";

    private final SendMessageRequestDao sendMessageRequestDao;
    private final SendMessageRequestSearchService sendMessageRequestSearchService;
    private final SendMessageRequestManagementService sendMessageRequestManagementService;
    private final IntegrationObjectDao integrationObjectDao;
    private final AgentDao agentDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final RequestContextCreationService requestContextCreationService;
    private final HttpMessageSender httpMessageSender;
    private final CommonMessageAdapter commonMessageAdapter;

    public SendMessageRequestSenderService(
        SendMessageRequestDao sendMessageRequestDao,
        SendMessageRequestSearchService sendMessageRequestSearchService,
        SendMessageRequestManagementService sendMessageRequestManagementService,
        IntegrationObjectDao integrationObjectDao,
        AgentDao agentDao,
        BlobStoreEntryDao blobStoreEntryDao,
        RequestContextCreationService requestContextCreationService,
        HttpMessageSender httpMessageSender,
        @Qualifier("commonMessageAdapter") CommonMessageAdapter commonMessageAdapter
    ) {
        this.sendMessageRequestDao = sendMessageRequestDao;
        this.sendMessageRequestSearchService = sendMessageRequestSearchService;
        this.sendMessageRequestManagementService = sendMessageRequestManagementService;
        this.integrationObjectDao = integrationObjectDao;
        this.agentDao = agentDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.requestContextCreationService = requestContextCreationService;
        this.httpMessageSender = httpMessageSender;
        this.commonMessageAdapter = commonMessageAdapter;
    }

    /**
     * Sends the stored request and keeps the answer (status, headers, body, time, correlation and
     * processing log ids) with it.
     */
    @Transactional
    public SendMessageRequest sendMessageBySendMessageRequestId(String id, boolean isForRecording, String organizationId) {
        SendMessageRequest sendMessageRequest = sendMessageRequestSearchService.getByIdAndOrganizationId(id, organizationId);
        SendMessageRequest.AdditionalData additionalData = sendMessageRequest.getDeserializedAdditionalData();
        String requestPayload = sendMessageRequest.getRequestPayload() != null ? sendMessageRequest.getRequestPayload().getStringifiedPayload() : null;

        SendMessageRequestLiveRunResult result = send(
            sendMessageRequest.getIntegrationObjectId(),
            sendMessageRequest.getUrl(),
            sendMessageRequest.getAdapterType(),
            additionalData.getRequestMethod(),
            additionalData.getRequestBodyContentType(),
            additionalData.getRequestHeaders(),
            requestPayload,
            additionalData.getRuntimeLocationId(),
            isForRecording,
            organizationId
        );

        String oldResponsePayloadId = sendMessageRequest.getResponsePayloadId();
        BlobStoreEntry responsePayload = sendMessageRequestManagementService.storePayload(result.getResponsePayload(), organizationId);
        sendMessageRequest.setResponsePayload(responsePayload);
        sendMessageRequest.setResponsePayloadId(responsePayload != null ? responsePayload.getId() : null);
        additionalData.setExecutionUrl(result.getExecutionUrl());
        additionalData.setResponseStatus(result.getResponseStatus());
        additionalData.setResponseHeaders(result.getResponseHeaders());
        additionalData.setResponseTimeExecution(result.getResponseTimeExecution());
        additionalData.setCorrelationId(result.getCorrelationId());
        additionalData.setMessageProcessingLogId(result.getMessageProcessingLogId());
        sendMessageRequest.serializeAdditionalData();
        sendMessageRequestDao.update(sendMessageRequest);
        if (oldResponsePayloadId != null) {
            blobStoreEntryDao.deleteByIds(Collections.singletonList(oldResponsePayloadId));
        }
        return sendMessageRequest;
    }

    /**
     * Sends the request as edited, without storing anything.
     */
    public SendMessageRequestLiveRunResult sendMessage(SendMessageRequestLiveRunRequest request, boolean isForRecording, String organizationId) {
        return send(
            request.getIntegrationObjectId(),
            request.getUrl(),
            request.getAdapterType(),
            request.getRequestMethod(),
            request.getRequestBodyContentType(),
            request.getRequestHeaders(),
            request.getRequestPayload(),
            request.getRuntimeLocationId(),
            isForRecording,
            organizationId
        );
    }

    private SendMessageRequestLiveRunResult send(
        String integrationObjectId,
        String url,
        SupportedAdapterType adapterType,
        RequestMethod requestMethod,
        RequestBodyContentType requestBodyContentType,
        Map<String, Object> requestHeaders,
        String requestPayload,
        String runtimeLocationId,
        boolean isForRecording,
        String organizationId
    ) {
        IntegrationObject integrationObject = integrationObjectDao.selectIntegrationObjectByIdAndOrganizationId(integrationObjectId, organizationId);
        if (integrationObject == null) {
            throw new ObjectNotFoundException(String.format("Integration object with id %s is not found", integrationObjectId));
        }
        Agent agent = agentDao.getByIdAndOrganizationId(integrationObject.getAgentId(), organizationId);
        if (agent == null) {
            throw new ObjectNotFoundException(String.format("System of integration object %s is not found", integrationObject.getTitle()));
        }
        if (agent.getPlatform() == null || !agent.getPlatform().isCpi()) {
            throw new ApplicationException(String.format("Sending messages is supported for CPI systems only, %s is a %s system", agent.getSystemId(), agent.getPlatform()));
        }
        if (StringUtils.isBlank(url)) {
            throw new ApplicationException("The url to send the message to is not set");
        }
        SupportedAdapterType usedAdapterType = adapterType != null ? adapterType : SupportedAdapterType.HTTP;
        HttpMethod httpMethod = HttpMethod.valueOf((requestMethod != null ? requestMethod : RequestMethod.POST).name());
        String executionUrl = buildExecutionUrl(agent, url, usedAdapterType);

        String correlationId = UUID.randomUUID().toString();
        HttpHeaders httpHeaders = buildHttpHeaders(requestHeaders, requestBodyContentType, usedAdapterType);
        httpHeaders.set(CORRELATION_ID_HEADER, correlationId);
        byte[] payload = requestPayload != null ? requestPayload.getBytes(StandardCharsets.UTF_8) : new byte[0];
        if (usedAdapterType == SupportedAdapterType.SOAP || usedAdapterType == SupportedAdapterType.IDOC) {
            payload = commonMessageAdapter.wrapToSoapEnvelopIfNecessary(payload, StandardCharsets.UTF_8.name());
        }

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent, null, runtimeLocationId, false);
        log.debug("Sending message to {} {} of {}, correlation id {}", httpMethod, executionUrl, agent.getSystemId(), correlationId);
        ResponseEntity<String> responseEntity;
        try {
            responseEntity = httpMessageSender.sendMessage(requestContext, executionUrl, httpMethod, new HttpEntity<>(payload, httpHeaders));
        } catch (HttpStatusCodeException ex) {
            // The error answer of the test system is what the user wants to see.
            responseEntity = new ResponseEntity<>(ex.getResponseBodyAsString(), ex.getResponseHeaders(), ex.getStatusCode());
        } catch (Exception ex) {
            throw new ApplicationException(String.format("Can't send message to %s: %s", executionUrl, ex.getMessage()), ex);
        }
        Date responseTime = new Date();
        String messageProcessingLogId = isForRecording
            ? commonMessageAdapter.getProcessedMessageProcessingLog(responseEntity, requestContext, correlationId)
            : responseEntity.getHeaders().getFirst("SAP_MessageProcessingLogID");

        return SendMessageRequestLiveRunResult.builder()
            .executionUrl(executionUrl)
            .responseStatus(String.valueOf(responseEntity.getStatusCode().value()))
            .responseHeaders(toHeaderMap(responseEntity.getHeaders()))
            .responsePayload(responseEntity.getBody())
            .responseTimeExecution(responseTime)
            .correlationId(correlationId)
            .messageProcessingLogId(messageProcessingLogId)
            .build();
    }

    /**
     * An absolute url is used as it is; otherwise the url is the address of the sender channel,
     * under the path of its adapter on the runtime (message processing) host of the system.
     */
    private String buildExecutionUrl(Agent agent, String url, SupportedAdapterType adapterType) {
        if (StringUtils.startsWithIgnoreCase(url, "http://") || StringUtils.startsWithIgnoreCase(url, "https://")) {
            return url;
        }
        String iflmapUrl = Agent.buildUrl(agent.getProtocol(), agent.getDeserializedAdditionalData().getMessageProcessingHost(), agent.getPort());
        String address = url.startsWith("/") ? url : "/" + url;
        return switch (adapterType) {
            case HTTP -> iflmapUrl + "/http" + address;
            case SOAP, IDOC -> iflmapUrl + "/cxf" + address;
            case ODATA -> iflmapUrl + "/gw/odata" + address;
        };
    }

    private HttpHeaders buildHttpHeaders(Map<String, Object> requestHeaders, RequestBodyContentType requestBodyContentType, SupportedAdapterType adapterType) {
        HttpHeaders httpHeaders = new HttpHeaders();
        if (requestHeaders != null) {
            requestHeaders.forEach((name, value) -> {
                if (value instanceof Collection<?> values) {
                    values.forEach(item -> httpHeaders.add(name, String.valueOf(item)));
                } else if (value != null) {
                    httpHeaders.add(name, String.valueOf(value));
                }
            });
        }
        if (StringUtils.isBlank(httpHeaders.getFirst(HttpHeaders.CONTENT_TYPE))) {
            if (adapterType == SupportedAdapterType.SOAP || adapterType == SupportedAdapterType.IDOC) {
                CommonMessageAdapter.setDefaultXmlContentTypeIfMissing(httpHeaders, StandardCharsets.UTF_8.name());
            } else if (requestBodyContentType != null) {
                httpHeaders.set(HttpHeaders.CONTENT_TYPE, switch (requestBodyContentType) {
                    case XML -> "application/xml; charset=UTF-8";
                    case JSON -> "application/json; charset=UTF-8";
                    case TEXT -> "text/plain; charset=UTF-8";
                });
            }
        }
        return httpHeaders;
    }

    private static Map<String, Object> toHeaderMap(HttpHeaders httpHeaders) {
        Map<String, Object> headers = new LinkedHashMap<>();
        if (httpHeaders == null) {
            return headers;
        }
        for (String headerName : httpHeaders.headerNames()) {
            headers.put(headerName, StringUtils.join(httpHeaders.get(headerName), ", "));
        }
        return headers;
    }
}
