/*
 * Sends IDoc payloads as SOAP messages by POST to the integration flow's cxf path. It wraps the
 * payload in an envelope when needed, makes sure a transfer ID header and a default XML content
 * type are present, and then delegates to sendMessageToCpiIFlow. That call resolves the message
 * processing log ID and maps failures.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi;

import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.CommonMessageAdapter;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class IdocCpiMessageAdapter extends CommonMessageAdapter implements CpiMessageAdapter {

    private static final String SAP_IDOC_TRANSFER_ID = "SapIDocTransferId";

    public IdocCpiMessageAdapter(MessageProcessingLogClient messageProcessingLogClient) {
        super(messageProcessingLogClient);
    }

    @Override
    public MessageSendingResult sendMessage(MessageSendingContext messageSendingContext) {
        log.debug("#sendMessage: messageSendingContext={}", messageSendingContext);
        byte[] messagePayload = wrapToSoapEnvelopIfNecessary(
            messageSendingContext.getMessagePayload(),
            messageSendingContext.getInboundMessagePayload().getEncoding());
        HttpHeaders httpHeaders = messageSendingContext.getHttpHeaders();
        // The header object comes from the context and is changed in place, so an added transfer
        // ID stays on the context. A caller-supplied transfer ID is kept; otherwise the current
        // epoch milliseconds are used.
        if (!httpHeaders.containsHeader(SAP_IDOC_TRANSFER_ID)) {
            httpHeaders.add(SAP_IDOC_TRANSFER_ID, String.valueOf(System.currentTimeMillis()));
        }
        setDefaultXmlContentTypeIfMissing(httpHeaders, messageSendingContext.getDefaultContentTypeCharset());
        HttpEntity<byte[]> request = new HttpEntity<>(messagePayload, httpHeaders);
        // For example, iflmap URL "X" with sender path "/orders" gives "X/cxf/orders".
        String url = String.format("%s/cxf%s", messageSendingContext.getIflmapUrl(), messageSendingContext.getSenderMetadata().getUrl());
        return sendMessageToCpiIFlow(
            messageSendingContext.getRequestContext(),
            request,
            url,
            HttpMethod.POST,
            messageSendingContext.getMessageSenderFactory(),
            messageSendingContext.isHandleHttpError()
        );
    }

}
