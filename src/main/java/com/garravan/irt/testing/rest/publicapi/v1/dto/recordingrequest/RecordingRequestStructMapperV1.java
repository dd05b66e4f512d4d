package com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest;

import com.garravan.irt.common.model.RecordingRequest;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * Maps recording requests to the public API V1 DTO; MapStruct generates the implementation.
 */
@Mapper
public interface RecordingRequestStructMapperV1 {

    RecordingRequestStructMapperV1 INSTANCE = Mappers.getMapper(RecordingRequestStructMapperV1.class);

    RecordingRequestV1 recordingRequestToRecordingRequestV1(RecordingRequest recordingRequest);

    List<RecordingRequestV1> recordingRequestListToRecordingRequestV1List(List<RecordingRequest> recordingRequests);
}
