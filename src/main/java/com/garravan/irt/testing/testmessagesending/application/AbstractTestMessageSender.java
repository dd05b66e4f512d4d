/*
 * Base for message senders that holds the blob-store and message-run DAOs. It offers two protected
 * helpers. One rebuilds outbound HTTP headers from the header properties recorded in an inbound
 * message's trace, then adjusts them per platform. The other logs a send failure and marks the
 * matching MessageRun as sent with error, storing the error text and correlation id.
 */
package com.garravan.irt.testing.testmessagesending.application;

import com.garravan.commons.Utils;
import com.garravan.irt.common.model.AbstractMessageProperty;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.PropertyType;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.utils.HttpHeadersFilterUtils;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.http.HttpHeaders;

@Slf4j
public abstract class AbstractTestMessageSender {
    protected final BlobStoreEntryDao blobStoreEntryDao;
    protected final MessageRunDao messageRunDao;

    protected AbstractTestMessageSender(BlobStoreEntryDao blobStoreEntryDao, MessageRunDao messageRunDao) {
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.messageRunDao = messageRunDao;
    }

    protected HttpHeaders prepareHttpHeaders(
        Platform platform,
        String correlationIdHeader,
        Message.AdditionalData inboundMessageAdditionalData,
        IntegrationObject.TestConfiguration testConfiguration
    ) {
        // Only TRACE_MESSAGE_HEADER properties are kept, and every other property type from the
        // trace is dropped before the map is built.
        List<RunStepProperty> traceMessageHeaders = Message.AdditionalData.deserializeTraceMessageProperties(inboundMessageAdditionalData.getSerializedTraceMessageProperties()).stream()
            .filter(runStepProperty -> PropertyType.TRACE_MESSAGE_HEADER.equals(runStepProperty.getPropertyType()))
            .collect(Collectors.toList());
        Map<String, String> traceMessageHeadersMap = Utils.buildMapFromList(traceMessageHeaders, AbstractMessageProperty::getName, AbstractMessageProperty::getValue);
        HttpHeaders httpHeaders = HttpHeadersFilterUtils.filterHeaders(traceMessageHeadersMap);

        switch (platform) {
            case CPI -> {
                httpHeaders.set("SAP_MplCorrelationId", correlationIdHeader);
                // The forced headers are looked up in the unfiltered trace map, so they can be
                // copied even when filterHeaders dropped the original header.
                HttpHeaders garravanHeadersToSendForcibly = getGarravanHeadersToSendForcibly(testConfiguration, traceMessageHeadersMap);
                if (!garravanHeadersToSendForcibly.isEmpty()) {
                    httpHeaders.putAll(garravanHeadersToSendForcibly);
                }
            }
            case API_MANAGEMENT -> {
                // Names are collected into a list before removal so the headers are not modified
                // while their names are being streamed. The prefix match ignores case, so
                // "apiproxytesting-id" is removed too.
                httpHeaders.headerNames().stream()
                    .filter(headerName -> StringUtils.startsWithIgnoreCase(headerName, "ApiProxyTesting"))
                    .toList()
                    .forEach(httpHeaders::remove);
            }
            // Other platforms get the filtered trace headers unchanged.
            default -> {
            }
        }
        log.debug("Http headers which will be sent in the request: {}", StringUtils.join(httpHeaders.headerNames(), ", "));
        return httpHeaders;
    }

    protected void logErrorAndUpdateMessageRun(String inboundMessageId, String testRunId, Exception ex, String correlationIdHeader, boolean batchMode) {
        // The stored error text includes the full stack trace, not just the exception message.
        String errorMessage = String.format("Error occurred while sending message %s for test run %s: %s", inboundMessageId, testRunId, ExceptionUtils.getStackTrace(ex));
        log.error(errorMessage, ex);
        MessageRun messageRun = messageRunDao.selectByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, batchMode);
        messageRun.setErrorMessage(errorMessage);
        messageRun.setRunStatus(MessageRunStatus.SENT_WITH_ERROR);
        // The correlation id is set on the deserialized form, and serializeAdditionalData writes
        // it back so the change is part of what update persists.
        messageRun.getDeserializedAdditionalData().setCorrelationId(correlationIdHeader);
        messageRun.serializeAdditionalData();
        messageRunDao.update(messageRun, batchMode);
    }

    /**
     * Returns an empty set unless forcing is enabled; each configured header present in the trace
     * is copied as "GarravanHeader_<name>", e.g. "X" becomes "GarravanHeader_X". Headers absent from the
     * trace are skipped.
     */
    private HttpHeaders getGarravanHeadersToSendForcibly(IntegrationObject.TestConfiguration testConfiguration, Map<String, String> traceMessageHeadersMap) {
        HttpHeaders garravanHeadersToSendForcibly = new HttpHeaders();
        if (!testConfiguration.isDefineHeadersFromInboundMessageToSendForcibly()) {
            return garravanHeadersToSendForcibly;
        }
        for (String header : testConfiguration.getHeadersToSendForcibly()) {
            String value = traceMessageHeadersMap.get(header);
            if (value != null) {
                garravanHeadersToSendForcibly.set(String.format("GarravanHeader_%s", header), value);
            }
        }
        return garravanHeadersToSendForcibly;
    }

}
