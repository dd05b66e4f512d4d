package com.garravan.irt.testing.messagesending.application;

import com.garravan.irt.common.dto.criteria.SendMessageRequestSearchCriteria;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.dao.daowrapper.SendMessageRequestDao;

import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Finds stored send message requests of an organization, with their payloads loaded.
 */
@Service
@RequiredArgsConstructor
public class SendMessageRequestSearchService {

    private final SendMessageRequestDao sendMessageRequestDao;
    private final SendMessageRequestModelInitializationService sendMessageRequestModelInitializationService;

    /**
     * The request with its payloads; ObjectNotFoundException when the organization has no request
     * with this id.
     */
    public SendMessageRequest getByIdAndOrganizationId(String id, String organizationId) {
        List<SendMessageRequest> sendMessageRequests = sendMessageRequestDao.searchByCriteria(
            SendMessageRequestSearchCriteria.builder(organizationId)
                .sendMessageRequestIds(Collections.singletonList(id))
                .build()
        );
        if (sendMessageRequests.isEmpty()) {
            throw new ObjectNotFoundException(String.format("Send message request with id %s is not found", id));
        }
        SendMessageRequest sendMessageRequest = sendMessageRequests.get(0);
        sendMessageRequestModelInitializationService.prepareRequestAndResponseBodyFields(sendMessageRequest);
        return sendMessageRequest;
    }

    /**
     * A new, unsaved request filled from the stored request with the given id: same test object,
     * url, adapter, headers and request payload, without the id and without the last response.
     */
    public SendMessageRequest getTemplateById(String templateId, String organizationId) {
        SendMessageRequest template = getByIdAndOrganizationId(templateId, organizationId);
        SendMessageRequest sendMessageRequest = new SendMessageRequest();
        sendMessageRequest.resetId();
        sendMessageRequest.setOrganizationId(organizationId);
        sendMessageRequest.setIntegrationObjectId(template.getIntegrationObjectId());
        sendMessageRequest.setIntegrationObjectType(template.getIntegrationObjectType());
        sendMessageRequest.setIntegrationObjectName(template.getIntegrationObjectName());
        sendMessageRequest.setAgentSystemId(template.getAgentSystemId());
        sendMessageRequest.setCollection(template.getCollection());
        sendMessageRequest.setName(template.getName());
        sendMessageRequest.setUrl(template.getUrl());
        sendMessageRequest.setAdapterType(template.getAdapterType());
        sendMessageRequest.setRequestPayload(template.getRequestPayload());

        SendMessageRequest.AdditionalData templateAdditionalData = template.getDeserializedAdditionalData();
        SendMessageRequest.AdditionalData additionalData = sendMessageRequest.getDeserializedAdditionalData();
        additionalData.setRequestHeaders(templateAdditionalData.getRequestHeaders());
        additionalData.setRequestMethod(templateAdditionalData.getRequestMethod());
        additionalData.setRequestBodyContentType(templateAdditionalData.getRequestBodyContentType());
        additionalData.setRuntimeLocationId(templateAdditionalData.getRuntimeLocationId());
        sendMessageRequest.serializeAdditionalData();
        return sendMessageRequest;
    }
}
