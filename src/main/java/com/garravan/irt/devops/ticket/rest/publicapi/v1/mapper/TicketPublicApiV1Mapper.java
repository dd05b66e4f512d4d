package com.garravan.irt.devops.ticket.rest.publicapi.v1.mapper;

import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.ImportProcessResultV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.StartTransportProcessResultV1;
import com.garravan.irt.devops.transport.creationprocess.dto.StartTransportsResult;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.factory.Mappers;

/**
 * Maps the results of the transport creation and import processes to their public v1 form.
 */
@Mapper
public interface TicketPublicApiV1Mapper {

    TicketPublicApiV1Mapper INSTANCE = Mappers.getMapper(TicketPublicApiV1Mapper.class);

    @Mapping(target = "processId", source = "requestId")
    StartTransportProcessResultV1 toStartTransportProcessResultV1(StartTransportsResult startTransportsResult);

    @Mapping(target = "processId", source = "requestId")
    @Mapping(target = "hasErrors", expression = "java(transportProcess.hasResultItemsWithErrors())")
    @Mapping(target = "items", source = "resultItems")
    ImportProcessResultV1 toImportProcessResultV1(TransportProcess transportProcess);

    @Mapping(target = "objectName", source = "sourceTrackedObjectName")
    @Mapping(target = "objectType", source = "sourceTrackedObjectType")
    ImportProcessResultV1.ImportedObjectV1 toImportedObjectV1(ObjectTransportContext resultItem);
}
