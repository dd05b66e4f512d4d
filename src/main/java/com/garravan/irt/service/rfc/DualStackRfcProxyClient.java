/*
 * Runs RFC operations over HTTP by posting each one to a proxy integration flow on the CPI agent,
 * naming the destination and operation in headers. Each public method builds a request DTO, or
 * none for a ping, and passes it to executeRequest, which serializes it to JSON, tags the call
 * with a fresh correlation id and sends it; list results are parsed from the JSON body and an XI
 * message is kept as raw bytes. A 4xx reply on a first attempt deploys the proxy flow and repeats
 * the call once; other status errors lead to a processing log lookup by correlation id for the
 * flow's error text.
 */
package com.garravan.irt.service.rfc;

import com.garravan.commons.xi.XiMessage;
import com.garravan.integration.common.client.HttpMessageSender;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.service.RapidRuntimePackageManagerService;
import com.garravan.irt.service.rfc.dto.DualStackRfcContext;
import com.garravan.irt.service.rfc.dto.GetMessagesFromDualStackByReferenceMessageIdRequest;
import com.garravan.irt.service.rfc.dto.GetMessagesFromDualStackRequest;
import com.garravan.irt.service.rfc.dto.GetMessagesFromDualStackResponse;
import com.garravan.irt.service.rfc.dto.GetXiMessageRequest;
import com.garravan.irt.service.rfc.dto.TestDualStackPollingRequest;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

@Slf4j
@Service
@AllArgsConstructor
class DualStackRfcProxyClient implements DualStackRfcClient {

    /**
     * Path of the proxy flow's HTTP endpoint, appended directly to the agent's base URL.
     */
    private static final String RFC_IFLOW_ENDPOINT = "/http/RfcExecutor";

    private final RequestContextCreationService requestContextCreationService;
    private final RapidRuntimePackageManagerService rapidRuntimePackageManagerService;
    private final HttpMessageSender httpMessageSender;
    private final MessageProcessingLogClient messageProcessingLogClient;
    private final ObjectMapper jsonMapper;

    @Override
    public void testDualStackPing(DualStackRfcContext dualStackRfcContext) {
        // A ping carries no body, so executeRequest sends headers only.
        executeRequest(dualStackRfcContext, null, "testDualStackPing");
    }

    @Override
    public void testDualStackPolling(DualStackRfcContext dualStackRfcContext) {
        // Polling needs only the time zone from the PI agent's additional data in the request
        // body.
        TestDualStackPollingRequest request = new TestDualStackPollingRequest(
            dualStackRfcContext.getPiAgent().getDeserializedAdditionalData().getTimezone()
        );
        executeRequest(dualStackRfcContext, request, "testDualStackPolling");
    }

    @Override
    public GetMessagesFromDualStackResponse requestMessagesFromDualStack(DualStackRfcContext dualStackRfcContext,
                                                                         MessageHeaderID receiverDeterminationHeader,
                                                                         String fromDate,
                                                                         String toDate,
                                                                         int maxMessageCountInResult) {
        GetMessagesFromDualStackRequest getMessagesFromDualStackRequest = new GetMessagesFromDualStackRequest(
            receiverDeterminationHeader,
            fromDate,
            toDate,
            maxMessageCountInResult
        );
        ResponseEntity<String> responseEntity = executeRequest(
            dualStackRfcContext,
            getMessagesFromDualStackRequest,
            "requestMessagesFromDualStack"
        );
        try {
            // The body is expected to be the JSON form of the same response DTO the JCo client
            // builds; anything else is reported together with the raw body text.
            return jsonMapper.readValue(responseEntity.getBody(), GetMessagesFromDualStackResponse.class);
        } catch (JacksonException e) {
            throw new ApplicationException(String.format("Can't parse JSON: %s", responseEntity.getBody()), e);
        }
    }

    @Override
    public GetMessagesFromDualStackResponse requestMessagesFromDualStackByReferenceMessageId(DualStackRfcContext dualStackRfcContext,
                                                                                             String referenceMessageId) {
        GetMessagesFromDualStackByReferenceMessageIdRequest request = new GetMessagesFromDualStackByReferenceMessageIdRequest(
            referenceMessageId
        );
        ResponseEntity<String> responseEntity = executeRequest(
            dualStackRfcContext,
            request,
            "requestMessagesFromDualStackByReferenceMessageId"
        );

        try {
            return jsonMapper.readValue(responseEntity.getBody(), GetMessagesFromDualStackResponse.class);
        } catch (JacksonException e) {
            throw new ApplicationException(String.format("Can't parse JSON: %s", responseEntity.getBody()), e);
        }
    }

    @Override
    public XiMessage getXiMessage(DualStackRfcContext dualStackRfcContext,
                                  String msgGuid,
                                  String pid,
                                  int version) {
        // The request names the message by GUID and process id plus a version number.
        GetXiMessageRequest request = new GetXiMessageRequest(msgGuid, pid, version);
        // The body is read as bytes, so the message, binary attachments included, arrives
        // unchanged.
        ResponseEntity<byte[]> responseEntity = executeRequest(dualStackRfcContext, request, "getXiMessage", byte[].class, true);
        return new XiMessage(responseEntity.getBody());
    }

    /**
     * Builds the base URL from the agent's protocol, the message-processing host from its
     * additional data and its port, then appends the endpoint path.
     */
    private String getUrl(Agent agent) {
        String iflmapUrl = Agent.buildUrl(
            agent.getProtocol(),
            agent.getDeserializedAdditionalData().getMessageProcessingHost(),
            agent.getPort()
        );
        return String.format("%s%s", iflmapUrl, RFC_IFLOW_ENDPOINT);
    }

    /**
     * Shorthand for String responses on a first attempt, used by every operation except
     * getXiMessage.
     */
    private ResponseEntity<String> executeRequest(DualStackRfcContext dualStackRfcContext,
                                                  Object requestEntity,
                                                  String operationName) {
        return executeRequest(dualStackRfcContext, requestEntity, operationName, String.class, true);
    }

    /**
     * firstAttempt is true from every caller and false only on the single retry after deploying
     * the proxy flow, which bounds the recursion at two calls.
     */
    private <T> ResponseEntity<T> executeRequest(DualStackRfcContext dualStackRfcContext,
                                                 Object requestEntity,
                                                 String operationName,
                                                 Class<T> responseType,
                                                 boolean firstAttempt) {
        Agent cpiAgent = dualStackRfcContext.getCpiAgent();
        String url = getUrl(dualStackRfcContext.getCpiAgent());

        // A new id is drawn on every attempt, so after a retry the log lookup searches for the
        // retried call only.
        String correlationId = UUID.randomUUID().toString();

        HttpHeaders headers = new HttpHeaders();
        headers.set("destinationName", dualStackRfcContext.getDestinationName());
        headers.set("operationName", operationName);
        // This header links the processing log to this call, and it is what
        // tryToFindErrorInformation searches by.
        headers.set("SAP_MplCorrelationId", correlationId);

        // With a DTO the body is its JSON bytes; with null only the headers are sent.
        HttpEntity<byte[]> request;
        if (requestEntity != null) {
            try {
                request = new HttpEntity<>(jsonMapper.writeValueAsBytes(requestEntity), headers);
            } catch (JacksonException ex) {
                throw new ApplicationException(String.format("Can't serialize JSON for %s", requestEntity), ex);
            }
        } else {
            request = new HttpEntity<>(headers);
        }

        RequestContext requestContext = requestContextCreationService.createRequestContext(cpiAgent);

        try {
            // Only HttpStatusCodeException is handled; transport failures and other exceptions
            // propagate unchanged.
            return httpMessageSender.sendMessage(requestContext, url, HttpMethod.POST, request, responseType);
        } catch (HttpStatusCodeException ex) {
            // Trace: a 404 on the first attempt deploys the flow and calls again with firstAttempt
            // false; a second 4xx is rethrown as the original HTTP exception.
            if (ex.getStatusCode().is4xxClientError()) {
                // the proxy iFlow may be missing: deploy it and retry once
                if (firstAttempt) {
                    rapidRuntimePackageManagerService.deployRfcProxyIFlow(cpiAgent);
                    return executeRequest(dualStackRfcContext, requestEntity, operationName, responseType, false);
                } else {
                    throw ex;
                }
            } else {
                // For 5xx and other non-4xx statuses the flow's logged error text is preferred,
                // and the HTTP exception's message is used when none is found.
                String errorInformation = tryToFindErrorInformation(dualStackRfcContext, correlationId);
                if (errorInformation != null) {
                    throw new ApplicationException(errorInformation);
                } else {
                    throw new ApplicationException(ExceptionUtils.getMessage(ex));
                }
            }
        }
    }

    /**
     * Waits two seconds, fetches the processing logs carrying the correlation id and returns the
     * error information of the first one; it returns null when no log matches or when any step
     * fails.
     */
    private String tryToFindErrorInformation(DualStackRfcContext dualStackRfcContext, String correlationId) {
        try {
            // give the message processing log time to become available
            try {
                // An interrupt is logged and the interrupt flag is restored; the lookup
                // continues immediately.
                Thread.sleep(2000);
            } catch (InterruptedException interruptedException) {
                log.error("InterruptedException: ", interruptedException);
                Thread.currentThread().interrupt();
            }
            RequestContext requestContext = requestContextCreationService.createRequestContext(dualStackRfcContext.getCpiAgent());
            List<MessageProcessingLog> messageProcessingLogs = messageProcessingLogClient.getMessageProcessingLogsByCorrelationId(requestContext, correlationId);
            if (CollectionUtils.isNotEmpty(messageProcessingLogs)) {
                // When several logs share the id, only the first in the returned list is used.
                String messageProcessingLogId = messageProcessingLogs.get(0).getMessageGuid();
                return messageProcessingLogClient.getErrorInformationValue(requestContext, messageProcessingLogId);
            }
        } catch (Exception ex) {
            log.warn("Can't find error information for message with correlationId {}: ", correlationId, ex);
            return null;
        }
        return null;
    }
}
