package com.garravan.irt.testing.rest;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest.RecordingRequestsSearchRequestV1;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Internal REST endpoints of recording requests; the public V1 API delegates its search here.
 */
@Slf4j
@RestController
@RequestMapping("/api/recording-request")
@RequiredArgsConstructor
public class RecordingRequestController {

    private final RecordingRequestDao recordingRequestDao;
    private final MessageDao messageDao;
    private final UserSearchService userSearchService;

    /**
     * Recording requests of the caller's organization matching the request, with their received
     * inbound and outbound message counts; data holds the list.
     */
    @PostMapping(value = "/search", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto searchRecordings(@RequestBody RecordingRequestsSearchRequestV1 request) {
        log.debug("POST /api/recording-request/search. Request body: {}", request);
        RecordingRequestSearchCriteria criteria = new RecordingRequestSearchCriteria(userSearchService.retrieveOrganizationId());
        criteria.setRecordingRequestIds(request.getRecordingRequestIds());
        criteria.setIntegrationObjectId(request.getIntegrationObjectId());
        criteria.setTestingTemplateIds(request.getTestingTemplateIds());
        criteria.setRecordingStatuses(request.getRecordingStatuses());
        List<RecordingRequest> recordingRequests = recordingRequestDao.searchByCriteria(criteria, false);
        if (CollectionUtils.isNotEmpty(recordingRequests)) {
            List<String> recordingRequestIds = Utils.getValuesList(recordingRequests, RecordingRequest::getId);
            RecordingRequest.fillInboundCount(recordingRequests, messageDao.selectInboundCountByRecordingRequestIds(recordingRequestIds, false));
            RecordingRequest.fillOutboundCount(recordingRequests, messageDao.selectOutboundCountByRecordingRequestIds(recordingRequestIds, false));
            RecordingRequest.fillAllPayloadsLoaded(recordingRequests, messageDao.selectStoredRemotelyCountByRecordingRequestIds(recordingRequestIds, false));
        }
        return ResponseDto.create().data(recordingRequests);
    }
}
