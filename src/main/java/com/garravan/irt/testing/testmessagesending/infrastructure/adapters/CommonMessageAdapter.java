/*
 * Sends test payloads to integration flows or API proxies through a sender that a caller-supplied
 * factory creates, and resolves the message processing log ID for each integration flow send. The
 * log ID comes from the response header if it is there; otherwise it comes from a correlation ID
 * search through the log client, which is repeated once after a pause. sendMessageToCpiIFlow turns
 * send failures and non-2xx responses into CpiMessageProcessingException carrying that ID, except
 * for server errors when the caller asks to handle them. The other helpers prepare requests by
 * setting a default XML content type and wrapping payloads in a SOAP envelope.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.client.MessageSenderFactory;
import com.garravan.integration.cpi.entity.criteria.common.OrderBy;
import com.garravan.integration.cpi.entity.criteria.common.PageConfig;
import com.garravan.integration.cpi.entity.criteria.message_processing_log.Filter;
import com.garravan.integration.cpi.entity.criteria.message_processing_log.MessageProcessingLogSearchCriteria;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.common.util.retry.RetryUtils;
import com.garravan.irt.common.util.xml.XmlJdom2Utils;
import com.garravan.irt.testing.testmessagesending.application.cpi.exception.CpiMessageProcessingException;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.MessageSendingResult;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpServerErrorException;

@Slf4j
@Component
public class CommonMessageAdapter {

    /**
     * Used only by the correlation ID fallback when a response carries no log ID header.
     */
    private final MessageProcessingLogClient messageProcessingLogClient;

    public CommonMessageAdapter(MessageProcessingLogClient messageProcessingLogClient) {
        this.messageProcessingLogClient = messageProcessingLogClient;
    }

    /**
     * Returns the URL, resolved log ID and response. With handleHttpError set, an
     * HttpServerErrorException becomes a normal result built from the error's body, headers and
     * status instead of being thrown. Every other exception, and every non-2xx response, ends in
     * CpiMessageProcessingException.
     */
    public MessageSendingResult sendMessageToCpiIFlow(RequestContext requestContext,
                                                      HttpEntity<byte[]> request,
                                                      String url, HttpMethod httpMethod,
                                                      MessageSenderFactory messageSenderFactory,
                                                      boolean handleHttpError) {
        // Stays null when sendMessage throws, so the lookup in the catch block skips the header
        // check and goes straight to the correlation ID search.
        ResponseEntity<String> responseEntity = null;
        String messageProcessingLogId;
        try {
            responseEntity = messageSenderFactory.createMessageSender().sendMessage(requestContext, url, httpMethod, request);
        } catch (Exception ex) {
            // A failing lookup must not replace the send error, so its failure is only logged and
            // the log ID stays null.
            try {
                messageProcessingLogId = getProcessedMessageProcessingLog(responseEntity, requestContext, request.getHeaders().getFirst("SAP_MplCorrelationId"));
            } catch (Exception searchEx) {
                log.warn("Can't find message processing log: {}", ExceptionUtils.getMessage(searchEx), searchEx);
                messageProcessingLogId = null;
            }
            // Only server errors match the pattern; client errors and transport failures fall
            // through to the thrown exception.
            if (handleHttpError && ex instanceof HttpServerErrorException httpServerErrorException) {
                return MessageSendingResult.builder()
                    .url(url)
                    .messageProcessingLogId(messageProcessingLogId)
                    .responseEntity(new ResponseEntity<>(httpServerErrorException.getResponseBodyAsString(), httpServerErrorException.getResponseHeaders(), httpServerErrorException.getStatusCode()))
                    .build();
            }
            String errorMessage = String.format("Can't send message: %s", ExceptionUtils.getMessage(ex));
            log.warn(errorMessage, ex);
            throw new CpiMessageProcessingException(errorMessage, messageProcessingLogId);
        }
        // Unlike the catch path, lookup failures here are not caught and reach the caller.
        messageProcessingLogId = getProcessedMessageProcessingLog(responseEntity, requestContext, request.getHeaders().getFirst("SAP_MplCorrelationId"));
        // A response returned without an exception but with a non-2xx status becomes an exception
        // whose message is the full request and response dump from buildStringFromResponseEntity.
        if (!responseEntity.getStatusCode().is2xxSuccessful()) {
            String errorMessage = String.format("Http request:%n%s", buildStringFromResponseEntity(url, httpMethod, responseEntity));
            throw new CpiMessageProcessingException(errorMessage, messageProcessingLogId);
        }
        return MessageSendingResult.builder()
            .url(url)
            .messageProcessingLogId(messageProcessingLogId)
            .responseEntity(responseEntity)
            .build();
    }

    /**
     * Picks the OAuth or unauthenticated send from the context flag; both use the iflmap URL. No
     * log lookup or status check is done, and any failure is wrapped in ApplicationException.
     */
    public ResponseEntity<String> sendMessageToApiProxy(MessageSendingContext messageSendingContext) {
        try {
            if (messageSendingContext.isShouldUseOauth()) {
                return messageSendingContext
                    .getMessageSenderFactory()
                    .createMessageSender()
                    .sendMessage(messageSendingContext.getRequestContext(),
                        messageSendingContext.getIflmapUrl(),
                        messageSendingContext.getHttpMethod(),
                        messageSendingContext.getRequest()
                    );
            } else {
                return messageSendingContext.getMessageSenderFactory()
                    .createMessageSender()
                    .sendMessageWithoutAuthentication(
                        messageSendingContext.getRequestContext(),
                        messageSendingContext.getIflmapUrl(),
                        messageSendingContext.getHttpMethod(),
                        messageSendingContext.getRequest());
            }
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while sending message: " + ex.getMessage(), ex);
        }
    }

    /**
     * Does nothing for null headers or a blank charset, and never overwrites a non-blank
     * Content-Type. For example, charset "UTF-8" gives "text/xml; charset=UTF-8".
     */
    public static void setDefaultXmlContentTypeIfMissing(HttpHeaders httpHeaders, String charset) {
        if (httpHeaders == null || StringUtils.isBlank(charset)) {
            return;
        }
        if (StringUtils.isNotBlank(httpHeaders.getFirst("Content-Type"))) {
            return;
        }
        httpHeaders.set("Content-Type", "text/xml; charset=%s".formatted(charset));
    }

    /**
     * A payload whose root element has local name Envelope, in any namespace, is returned as is.
     * Otherwise it is decoded with the given encoding, wrapped in a SOAP 1.1 body and re-encoded
     * with the same encoding. IOException or JDOMException, including an unsupported encoding
     * name, is logged and the original bytes are returned.
     */
    public byte[] wrapToSoapEnvelopIfNecessary(byte[] messagePayload, String encoding) {
        try {
            Document document = XmlJdom2Utils.getDocument(messagePayload);
            Element envelopElement = XmlJdom2Utils.getSingleElementByXPath(document, "/*[local-name()='Envelope']").orElse(null);
            if (envelopElement != null) {
                return messagePayload;
            }
            String stringifiedMessagePayload = new String(messagePayload, encoding);
            // Anchored at the start, so only a leading declaration and the whitespace after it are
            // removed; "<?xml version='1.0'?>\n<a/>" becomes "<a/>". A declaration left inside the
            // body would make the envelope invalid XML.
            stringifiedMessagePayload = stringifiedMessagePayload.replaceAll("^<\\?xml[^>]*\\?>\\s*", "");
            String soapEnvelopPayload = String.format("""
                <SOAP:Envelope xmlns:SOAP='http://schemas.xmlsoap.org/soap/envelope/'>
                    <SOAP:Header/>
                    <SOAP:Body>
                %s
                    </SOAP:Body>
                </SOAP:Envelope>""", stringifiedMessagePayload);
            return soapEnvelopPayload.getBytes(encoding);
        } catch (IOException | JDOMException ex) {
            log.error("Can't wrap (or check) a message to soap envelope", ex);
            return messagePayload;
        }
    }

    /**
     * Prefers the SAP_MessageProcessingLogID response header. Otherwise it searches by correlation
     * ID, sleeps 2 seconds and searches once more, returning null when both searches find nothing.
     */
    public String getProcessedMessageProcessingLog(ResponseEntity<String> responseEntity, RequestContext requestContext, String correlationId) {
        if (responseEntity != null && responseEntity.getHeaders().getFirst("SAP_MessageProcessingLogID") != null) {
            return responseEntity.getHeaders().getFirst("SAP_MessageProcessingLogID");
        }
        Optional<MessageProcessingLog> messageProcessingLog = getFirstProcessedMessageProcessingLogByCorrelationId(requestContext, correlationId);
        if (messageProcessingLog.isPresent()) {
            return messageProcessingLog.get().getMessageGuid();
        }
        // retry the lookup once after a 2 second pause
        RetryUtils.sleep(2, TimeUnit.SECONDS);
        return getFirstProcessedMessageProcessingLogByCorrelationId(requestContext, correlationId)
            .map(MessageProcessingLog::getMessageGuid)
            .orElse(null);
    }

    /**
     * Builds criteria for the one correlation ID, sorted by LogEnd with the false flag of OrderBy,
     * and returns the first item or empty.
     */
    public Optional<MessageProcessingLog> getFirstProcessedMessageProcessingLogByCorrelationId(RequestContext requestContext, String correlationId) {
        List<MessageProcessingLog> messageProcessingLogs = messageProcessingLogClient.getMessageProcessingLogsByCriteria(
            requestContext,
            MessageProcessingLogSearchCriteria.builder()
                .orderBy(new OrderBy("LogEnd", false))
                .filter(Filter.builder()
                    .correlationIds(IrtUtils.linkedHashSet(correlationId))
                    .build())
                .pageConfig(PageConfig.create(1, 0))
                .build()
        ).items();
        if (messageProcessingLogs.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(messageProcessingLogs.getFirst());
    }

    /**
     * Builds text with the method and URL, then the status with its numeric value, then each
     * header as "name: v1, v2", then the body. A null body is appended as "null".
     */
    private String buildStringFromResponseEntity(String url, HttpMethod httpMethod, ResponseEntity<String> responseEntity) {
        StringBuilder result = new StringBuilder();
        result.append(httpMethod)
            .append(" ")
            .append(url)
            .append(System.lineSeparator())
            .append("Status: ")
            .append(responseEntity.getStatusCode())
            .append(" ")
            .append(responseEntity.getStatusCode().value())
            .append(System.lineSeparator())
            .append("Response headers:")
            .append(System.lineSeparator())
            .append(System.lineSeparator());
        responseEntity.getHeaders().headerNames().forEach(
            headerName -> result.append(headerName).append(": ").append(StringUtils.join(responseEntity.getHeaders().get(headerName), ", "))
                .append(System.lineSeparator())
        );
        result.append(System.lineSeparator())
            .append("Response body:")
            .append(System.lineSeparator())
            .append(System.lineSeparator())
            .append(responseEntity.getBody());
        return result.toString();
    }

}
