package com.garravan.irt.testing.rest;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest.RecordingRequestCreationRequestV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest.RecordingRequestCreationResponseV1;
import com.garravan.irt.testing.testcase.recording.RecordingRequestService;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Shared write operations of the recording request controllers (start and stop of recordings),
 * always scoped to the caller's organization.
 */
@RequiredArgsConstructor
public abstract class AbstractRecordingRequestController {

    protected final RecordingRequestService recordingRequestService;
    protected final UserSearchService userSearchService;

    /**
     * Starts one recording request per integration object of the request and answers with their
     * ids.
     */
    protected RecordingRequestCreationResponseV1 doCreateRecordingRequests(RecordingRequestCreationRequestV1 request) {
        if (request == null || CollectionUtils.isEmpty(request.getIntegrationObjectIds())) {
            throw new ApplicationException("At least one integration object id must be given");
        }
        List<RecordingRequest> recordingRequests = recordingRequestService.createRecordingRequests(
            request.getIntegrationObjectIds(),
            userSearchService.retrieveOrganizationId()
        );
        return new RecordingRequestCreationResponseV1(recordingRequests.stream().map(RecordingRequest::getId).toList());
    }

    protected void doStopRecordingRequests(List<String> recordingRequestIds) {
        if (CollectionUtils.isEmpty(recordingRequestIds)) {
            throw new ApplicationException("At least one recording request id must be given");
        }
        recordingRequestService.stopRecording(recordingRequestIds, userSearchService.retrieveOrganizationId());
    }
}
