/*
 * Exposes REST endpoints under /api/send-message-requests for listing, reading, creating,
 * updating, running and deleting send message requests. Every endpoint takes the organization id
 * from UserSearchService and passes it to the DAO or service, so reads and writes are scoped to
 * the caller's organization. Listing endpoints prepare the request and response body fields on
 * each model before the mapper turns them into DTOs, while reads by id and writes go straight to
 * the mapper. Template, write and run endpoints are limited to the admin, manager and operator
 * roles, and deletion to admin and manager.
 */
package com.garravan.irt.testing.messagesending.infrastructure;

import com.garravan.irt.common.dto.criteria.SendMessageRequestSearchCriteria;
import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageRequestDeletionRequest;
import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageRequestLiveRunRequest;
import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageUpsertRequest;
import com.garravan.irt.dao.daowrapper.SendMessageRequestDao;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.testing.messagesending.application.SendMessageRequestManagementService;
import com.garravan.irt.testing.messagesending.application.SendMessageRequestModelInitializationService;
import com.garravan.irt.testing.messagesending.application.SendMessageRequestSearchService;
import com.garravan.irt.testing.messagesending.application.SendMessageRequestSenderService;
import com.garravan.irt.testing.messagesending.application.dto.SendMessageRequestLiveRunResult;
import com.garravan.irt.testing.messagesending.infrastructure.dto.SendMessageRequestDto;
import com.garravan.irt.testing.messagesending.infrastructure.mapper.SendMessageRequestInfrastructureMapstructMapper;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@Slf4j
@RestController
@RequestMapping("/api/send-message-requests")
@RequiredArgsConstructor
public class SendMessageRequestController {

    private final SendMessageRequestManagementService sendMessageRequestManagementService;

    /**
     * Source of the organization id for every endpoint; no endpoint takes the organization from
     * the request itself.
     */
    private final UserSearchService userSearchService;

    private final SendMessageRequestDao sendMessageRequestDao;

    private final SendMessageRequestSearchService sendMessageRequestSearchService;

    private final SendMessageRequestModelInitializationService sendMessageRequestModelInitializationService;

    private final SendMessageRequestSenderService sendMessageRequestSenderService;

    private final SendMessageRequestInfrastructureMapstructMapper sendMessageRequestInfrastructureMapstructMapper;

    /**
     * Lists every request of one agent in the caller's organization. The body fields are prepared
     * on each model first, so the mapper sees the prepared fields.
     */
    @GetMapping("/agents/{agentId}")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getSendMessageRequests(@PathVariable("agentId") String agentId) {
        log.debug("GET /api/send-message-requests/agents/{}", agentId);

        SendMessageRequestSearchCriteria sendMessageRequestSearchCriteria = SendMessageRequestSearchCriteria
            .builder(userSearchService.retrieveOrganizationId())
            .agentId(agentId)
            .build();

        List<SendMessageRequest> sendMessageRequests = sendMessageRequestDao.searchByCriteria(sendMessageRequestSearchCriteria);
        sendMessageRequests.forEach(sendMessageRequestModelInitializationService::prepareRequestAndResponseBodyFields);

        return ResponseDto.create().data(sendMessageRequestInfrastructureMapstructMapper.transformSendMessageRequestsToDTOs(sendMessageRequests));
    }

    /**
     * All three list parameters are optional, and an omitted one reaches the criteria builder as
     * null alongside the agent id and organization. The results get the same body preparation as
     * the plain agent listing before each one is mapped to a DTO.
     */
    @GetMapping("/agents/{agentId}/search-by-criteria")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getSendMessageRequestsBySearchCriteria(
        @PathVariable("agentId") String agentId,
        @RequestParam(value = "collections", required = false) List<String> collections,
        @RequestParam(value = "ids", required = false) List<String> ids,
        @RequestParam(value = "integrationObjectIds", required = false) List<String> integrationObjectIds
    ) {
        log.debug("GET /api/send-message-requests/agent/{}/search-by-criteria with collections={}, ids={}, integrationObjectIds={}", agentId, collections, ids, integrationObjectIds);

        SendMessageRequestSearchCriteria criteria = SendMessageRequestSearchCriteria
            .builder(userSearchService.retrieveOrganizationId())
            .agentId(agentId)
            .collections(collections)
            .ids(ids)
            .integrationObjectIds(integrationObjectIds)
            .build();

        List<SendMessageRequest> requests = sendMessageRequestDao.searchByCriteria(criteria);
        requests.forEach(sendMessageRequestModelInitializationService::prepareRequestAndResponseBodyFields);

        return ResponseDto.create().data(prepareSendMessageRequestDTOs(requests));
    }

    /**
     * Reads one request by id within the organization and maps it without the body preparation
     * that the listing endpoints do. Unlike the template endpoint, it has no role restriction.
     */
    @GetMapping(value = "/{id}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getSendMessageRequestById(@PathVariable("id") String id) {
        log.debug("GET /api/send-message-requests/{}", id);

        SendMessageRequest sendMessageRequest = sendMessageRequestSearchService.getByIdAndOrganizationId(
            id,
            userSearchService.retrieveOrganizationId()
        );

        return ResponseDto.create().data(sendMessageRequestInfrastructureMapstructMapper.transformSendMessageRequestToDTO(sendMessageRequest));
    }

    /**
     * Returns the template model itself rather than a mapped DTO, so the response shape follows
     * SendMessageRequest.
     */
    @GetMapping(value = "/from-template/{templateId}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager", "ROLE_IRTOperator"})
    public ResponseDto getSendMessageRequestTemplateByTemplateId(@PathVariable("templateId") String templateId) {
        log.debug("GET /api/send-message-requests/from-template/{}", templateId);

        SendMessageRequest sendMessageRequest = sendMessageRequestSearchService.getTemplateById(
            templateId,
            userSearchService.retrieveOrganizationId()
        );

        return ResponseDto.create().data(sendMessageRequest);
    }

    /**
     * Creation goes through the management service with the caller's organization. The saved model
     * is mapped to a DTO and returned with a success message.
     */
    @PostMapping
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager", "ROLE_IRTOperator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto createSendMessageRequest(@RequestBody SendMessageUpsertRequest sendMessageUpsertRequest) {
        log.debug("POST /api/send-message-requests. Request body: {}", sendMessageUpsertRequest);

        SendMessageRequest sendMessageRequest = sendMessageRequestManagementService.createSendMessageRequest(
            sendMessageUpsertRequest,
            userSearchService.retrieveOrganizationId()
        );

        SendMessageRequestDto sendMessageRequestDto = sendMessageRequestInfrastructureMapstructMapper.transformSendMessageRequestToDTO(sendMessageRequest);
        return ResponseDto.create().message("Send Message Request was successfully created").data(sendMessageRequestDto);
    }

    /**
     * Follows the same flow as creation but calls the update path of the management service. It
     * has no explicit status annotation, so a normal return keeps Spring's default 200.
     */
    @PutMapping
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager", "ROLE_IRTOperator"})
    public ResponseDto updateSendMessageRequest(
        @RequestBody SendMessageUpsertRequest sendMessageUpsertRequest
    ) {
        log.debug("PUT /api/send-message-requests. Request body: {}", sendMessageUpsertRequest);

        SendMessageRequest sendMessageRequest = sendMessageRequestManagementService.updateSendMessageRequest(
            sendMessageUpsertRequest,
            userSearchService.retrieveOrganizationId()
        );

        SendMessageRequestDto sendMessageRequestDTO = sendMessageRequestInfrastructureMapstructMapper.transformSendMessageRequestToDTO(sendMessageRequest);
        return ResponseDto.create().message("Send Message Request was successfully updated").data(sendMessageRequestDTO);
    }

    /**
     * A GET that sends the stored request with this id. isForRecording is a required query
     * parameter, so Spring rejects a call without it before this method runs. The returned model
     * is mapped like the other single-item endpoints.
     */
    @GetMapping("/run/{id}")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager", "ROLE_IRTOperator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto runSendMessageRequest(@PathVariable("id") String id, @RequestParam("isForRecording") boolean isForRecording) {
        log.debug("GET /api/send-message-requests/run/{}?isForRecording={}", id, isForRecording);

        SendMessageRequest sendMessageRequest = sendMessageRequestSenderService.sendMessageBySendMessageRequestId(
            id,
            isForRecording,
            userSearchService.retrieveOrganizationId()
        );
        SendMessageRequestDto sendMessageRequestDto = sendMessageRequestInfrastructureMapstructMapper.transformSendMessageRequestToDTO(sendMessageRequest);
        return ResponseDto.create().message("Send Message Request was run successfully").data(sendMessageRequestDto);
    }

    /**
     * Sends a request described entirely in the body rather than a stored one. The sender's live
     * run result is returned as it is, without DTO mapping.
     */
    @PostMapping("/runlive")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager", "ROLE_IRTOperator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto runSendMessageRequestLive(
        @RequestParam("isForRecording") boolean isForRecording,
        @RequestBody SendMessageRequestLiveRunRequest sendMessageRequestLiveRunRequest
    ) {
        log.debug("POST /api/send-message-requests/runlive?isForRecording={} Request body: {}", isForRecording, sendMessageRequestLiveRunRequest);
        SendMessageRequestLiveRunResult sendMessageRequestLiveRunResult = sendMessageRequestSenderService.sendMessage(sendMessageRequestLiveRunRequest, isForRecording, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Send Message Request was run successfully").data(sendMessageRequestLiveRunResult);
    }

    /**
     * Takes the collections known for the integration object's agent and keeps only those that
     * still have at least one send message request in the organization. Each candidate collection
     * costs one extra search, so three candidates mean three more queries. That search filters by
     * organization and collection only, not by agent.
     */
    @GetMapping("/collections/integration_object/{integrationObjectId}")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getSuggestedCollectionsByIntegrationObjectId(@PathVariable("integrationObjectId") String integrationObjectId) {
        log.debug("GET /api/send-message-requests/collections/integration_object/{}", integrationObjectId);

        var organizationId = userSearchService.retrieveOrganizationId();
        List<String> collectionsByAgentId = sendMessageRequestDao.getCollectionsFromSameAgentByIntegrationObjectId(integrationObjectId)
            .stream()
            .filter(collection -> !sendMessageRequestDao.searchByCriteria(SendMessageRequestSearchCriteria
                .builder(organizationId)
                .collections(List.of(collection))
                .build()).isEmpty())
            .toList();
        return ResponseDto.create().data(collectionsByAgentId);
    }

    /**
     * Deletes what the deletion request names within the organization, always passing true as the
     * management service's third argument. Only the admin and manager roles may call it, so
     * operators who can create and run requests cannot delete them.
     */
    @DeleteMapping
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager"})
    public ResponseDto deleteByCollectionAndId(@RequestBody SendMessageRequestDeletionRequest sendMessageRequestDeletionRequest) {
        log.debug("DELETE /api/send-message-requests, Request body: {}", sendMessageRequestDeletionRequest);

        sendMessageRequestManagementService.delete(
            sendMessageRequestDeletionRequest,
            userSearchService.retrieveOrganizationId(),
            true
        );
        return ResponseDto.create().message("Send Message Requests were successfully deleted");
    }

    //region Auxiliary methods

    private List<SendMessageRequestDto> prepareSendMessageRequestDTOs(List<SendMessageRequest> sendMessageRequests) {
        // Maps each model in order with the same mapper call the single-item endpoints use; toList
        // returns an unmodifiable list.
        return sendMessageRequests.stream()
            .map(this::prepareDTOFromSendMessageRequest)
            .toList();
    }

    private SendMessageRequestDto prepareDTOFromSendMessageRequest(SendMessageRequest sendMessageRequest) {
        return sendMessageRequestInfrastructureMapstructMapper.transformSendMessageRequestToDTO(sendMessageRequest);
    }

    //endregion
}
