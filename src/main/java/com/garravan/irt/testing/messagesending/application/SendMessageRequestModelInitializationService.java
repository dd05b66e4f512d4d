package com.garravan.irt.testing.messagesending.application;

import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Loads the request and response payloads of stored send message requests, as text, into the
 * requestPayload and responsePayload fields.
 */
@Service
@RequiredArgsConstructor
public class SendMessageRequestModelInitializationService {

    private final BlobStoreEntryDao blobStoreEntryDao;

    public void prepareRequestAndResponseBodyFields(SendMessageRequest sendMessageRequest) {
        sendMessageRequest.setRequestPayload(loadStringifiedPayload(sendMessageRequest.getRequestPayloadId(), sendMessageRequest.getOrganizationId()));
        sendMessageRequest.setResponsePayload(loadStringifiedPayload(sendMessageRequest.getResponsePayloadId(), sendMessageRequest.getOrganizationId()));
    }

    private BlobStoreEntry loadStringifiedPayload(String payloadId, String organizationId) {
        if (StringUtils.isBlank(payloadId)) {
            return null;
        }
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(payloadId, organizationId);
        return payloadEntry != null ? payloadEntry.stringifyPayload() : null;
    }
}
