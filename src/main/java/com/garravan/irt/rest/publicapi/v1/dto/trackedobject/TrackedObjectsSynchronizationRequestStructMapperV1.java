package com.garravan.irt.rest.publicapi.v1.dto.trackedobject;

import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * Maps the public synchronization request to the internal one; same-named properties are copied.
 */
@Mapper
public interface TrackedObjectsSynchronizationRequestStructMapperV1 {

    TrackedObjectsSynchronizationRequestStructMapperV1 INSTANCE = Mappers.getMapper(TrackedObjectsSynchronizationRequestStructMapperV1.class);

    CttSynchronizationRequest trackedObjectsSynchronizationRequestV1ToCttSynchronizationRequest(TrackedObjectsSynchronizationRequestV1 request);
}
