package com.garravan.irt.testing.testmessagesending.application.dto;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageSenderFactory;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * Everything an adapter needs to send one test message to the tested system.
 */
@Getter
@Builder
@ToString(exclude = {"messagePayload", "inboundMessagePayload", "request"})
public class MessageSendingContext {

    private final RequestContext requestContext;
    private final MessageSenderFactory messageSenderFactory;
    private final String iflmapUrl;
    private final SenderMetadata senderMetadata;
    private final byte[] messagePayload;
    private final BlobStoreEntry inboundMessagePayload;
    private final HttpHeaders httpHeaders;
    private final HttpMethod httpMethod;
    private final HttpEntity<byte[]> request;
    private final String defaultContentTypeCharset;
    private final boolean handleHttpError;
    private final boolean shouldUseOauth;
}
