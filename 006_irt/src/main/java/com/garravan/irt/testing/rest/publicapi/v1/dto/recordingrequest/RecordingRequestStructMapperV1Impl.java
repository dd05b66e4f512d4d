package com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest;

import com.garravan.irt.common.model.RecordingRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Written-out implementation of RecordingRequestStructMapperV1; null in, null out.
 */
public class RecordingRequestStructMapperV1Impl implements RecordingRequestStructMapperV1 {

    @Override
    public RecordingRequestV1 recordingRequestToRecordingRequestV1(RecordingRequest recordingRequest) {
        if (recordingRequest == null) {
            return null;
        }
        RecordingRequestV1 recordingRequestV1 = new RecordingRequestV1();
        recordingRequestV1.setId(recordingRequest.getId());
        recordingRequestV1.setAgentObjectId(recordingRequest.getAgentObjectId());
        recordingRequestV1.setTestingTemplateId(recordingRequest.getTestingTemplateId());
        recordingRequestV1.setTestRunId(recordingRequest.getTestRunId());
        recordingRequestV1.setCreationDate(recordingRequest.getCreationDate());
        recordingRequestV1.setCreatedBy(recordingRequest.getCreatedBy());
        recordingRequestV1.setMessageCount(recordingRequest.getMessageCount());
        recordingRequestV1.setState(recordingRequest.getState());
        recordingRequestV1.setHasConfidentialData(recordingRequest.isHasConfidentialData());
        recordingRequestV1.setAllPayloadsLoaded(recordingRequest.isAllPayloadsLoaded());
        recordingRequestV1.setReceivedInboundCount(recordingRequest.getReceivedInboundCount());
        recordingRequestV1.setReceivedOutboundCount(recordingRequest.getReceivedOutboundCount());
        return recordingRequestV1;
    }

    @Override
    public List<RecordingRequestV1> recordingRequestListToRecordingRequestV1List(List<RecordingRequest> recordingRequests) {
        if (recordingRequests == null) {
            return null;
        }
        List<RecordingRequestV1> list = new ArrayList<>(recordingRequests.size());
        for (RecordingRequest recordingRequest : recordingRequests) {
            list.add(recordingRequestToRecordingRequestV1(recordingRequest));
        }
        return list;
    }
}
