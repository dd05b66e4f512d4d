package com.garravan.irt.testing.messagesending.application;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.SendMessageRequestSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageRequestDeletionRequest;
import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageUpsertRequest;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.SendMessageRequestDao;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates, updates and deletes the stored send message requests of an organization: a message to
 * send to a test object (integration object) of a test system, kept in a named collection. The
 * request payload is kept in the blob store.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SendMessageRequestManagementService {

    private final SendMessageRequestDao sendMessageRequestDao;
    private final SendMessageRequestSearchService sendMessageRequestSearchService;
    private final IntegrationObjectDao integrationObjectDao;
    private final AgentDao agentDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    @Transactional
    public SendMessageRequest createSendMessageRequest(SendMessageUpsertRequest sendMessageUpsertRequest, String organizationId) {
        SendMessageRequest sendMessageRequest = new SendMessageRequest();
        sendMessageRequest.setOrganizationId(organizationId);
        applyUpsertRequest(sendMessageRequest, sendMessageUpsertRequest, organizationId);
        sendMessageRequestDao.insert(sendMessageRequest);
        log.debug("Send message request {} was created", sendMessageRequest);
        return sendMessageRequest;
    }

    @Transactional
    public SendMessageRequest updateSendMessageRequest(SendMessageUpsertRequest sendMessageUpsertRequest, String organizationId) {
        if (StringUtils.isBlank(sendMessageUpsertRequest.getId())) {
            throw new ApplicationException("The id of the send message request to update is not set");
        }
        SendMessageRequest sendMessageRequest = sendMessageRequestSearchService.getByIdAndOrganizationId(sendMessageUpsertRequest.getId(), organizationId);
        String oldRequestPayloadId = sendMessageRequest.getRequestPayloadId();
        applyUpsertRequest(sendMessageRequest, sendMessageUpsertRequest, organizationId);
        sendMessageRequestDao.update(sendMessageRequest);
        if (oldRequestPayloadId != null && !Objects.equals(oldRequestPayloadId, sendMessageRequest.getRequestPayloadId())) {
            blobStoreEntryDao.deleteByIds(Collections.singletonList(oldRequestPayloadId));
        }
        log.debug("Send message request {} was updated", sendMessageRequest);
        return sendMessageRequest;
    }

    /**
     * Deletes the requests with the given ids, or every request of the collection when no ids are
     * given; with deletePayloads their request and response payloads are deleted too.
     */
    @Transactional
    public void delete(SendMessageRequestDeletionRequest sendMessageRequestDeletionRequest, String organizationId, boolean deletePayloads) {
        SendMessageRequestSearchCriteria.SendMessageRequestSearchCriteriaBuilder criteriaBuilder = SendMessageRequestSearchCriteria.builder(organizationId);
        if (CollectionUtils.isNotEmpty(sendMessageRequestDeletionRequest.getIds())) {
            criteriaBuilder.sendMessageRequestIds(sendMessageRequestDeletionRequest.getIds());
        } else if (StringUtils.isNotBlank(sendMessageRequestDeletionRequest.getCollection())) {
            criteriaBuilder.collections(Collections.singletonList(sendMessageRequestDeletionRequest.getCollection()));
        } else {
            throw new ApplicationException("Neither ids nor a collection of send message requests to delete are given");
        }
        List<SendMessageRequest> sendMessageRequests = sendMessageRequestDao.searchByCriteria(criteriaBuilder.build());
        if (sendMessageRequests.isEmpty()) {
            return;
        }
        sendMessageRequestDao.deleteByIdsAndOrganizationId(Utils.getValuesList(sendMessageRequests, AbstractEntity::getId), organizationId, false);
        if (deletePayloads) {
            List<String> payloadIds = new ArrayList<>();
            for (SendMessageRequest sendMessageRequest : sendMessageRequests) {
                if (sendMessageRequest.getRequestPayloadId() != null) {
                    payloadIds.add(sendMessageRequest.getRequestPayloadId());
                }
                if (sendMessageRequest.getResponsePayloadId() != null) {
                    payloadIds.add(sendMessageRequest.getResponsePayloadId());
                }
            }
            if (!payloadIds.isEmpty()) {
                blobStoreEntryDao.deleteByIds(payloadIds);
            }
        }
        log.debug("{} send message requests were deleted", sendMessageRequests.size());
    }

    /**
     * Stores a text payload of a send message request in the blob store (compressed) and returns
     * the entry; null for a null payload.
     */
    BlobStoreEntry storePayload(String payload, String organizationId) {
        if (payload == null) {
            return null;
        }
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        payloadEntry.setCreationDate(new Date());
        payloadEntry.setPayload(payload.getBytes(StandardCharsets.UTF_8));
        payloadEntry.setPayloadSize(payloadEntry.getPayload().length);
        payloadEntry.getDeserializedAdditionalData().setEncoding(StandardCharsets.UTF_8.name());
        payloadEntry.serializeAdditionalData();
        payloadEntry.compressSuppressingIOException();
        blobStoreEntryDao.insert(payloadEntry);
        payloadEntry.setStringifiedPayload(payload);
        return payloadEntry;
    }

    private void applyUpsertRequest(SendMessageRequest sendMessageRequest, SendMessageUpsertRequest sendMessageUpsertRequest, String organizationId) {
        IntegrationObject integrationObject = integrationObjectDao.selectIntegrationObjectByIdAndOrganizationId(
            sendMessageUpsertRequest.getIntegrationObjectId(),
            organizationId
        );
        if (integrationObject == null) {
            throw new ObjectNotFoundException(String.format("Integration object with id %s is not found", sendMessageUpsertRequest.getIntegrationObjectId()));
        }
        Agent agent = agentDao.getByIdAndOrganizationId(integrationObject.getAgentId(), organizationId);

        sendMessageRequest.setIntegrationObjectId(integrationObject.getId());
        sendMessageRequest.setIntegrationObjectType(integrationObject.getObjectType());
        sendMessageRequest.setIntegrationObjectName(integrationObject.getTitle());
        sendMessageRequest.setAgentSystemId(agent != null ? agent.getSystemId() : null);
        sendMessageRequest.setCollection(sendMessageUpsertRequest.getCollection());
        sendMessageRequest.setName(sendMessageUpsertRequest.getName());
        sendMessageRequest.setUrl(sendMessageUpsertRequest.getUrl());
        sendMessageRequest.setAdapterType(sendMessageUpsertRequest.getAdapterType());

        BlobStoreEntry requestPayload = storePayload(sendMessageUpsertRequest.getRequestPayload(), organizationId);
        sendMessageRequest.setRequestPayload(requestPayload);
        sendMessageRequest.setRequestPayloadId(requestPayload != null ? requestPayload.getId() : null);

        SendMessageRequest.AdditionalData additionalData = sendMessageRequest.getDeserializedAdditionalData();
        additionalData.setRequestHeaders(sendMessageUpsertRequest.getRequestHeaders());
        additionalData.setRequestMethod(sendMessageUpsertRequest.getRequestMethod());
        additionalData.setRequestBodyContentType(sendMessageUpsertRequest.getRequestBodyContentType());
        additionalData.setRuntimeLocationId(sendMessageUpsertRequest.getRuntimeLocationId());
        sendMessageRequest.serializeAdditionalData();
    }
}
