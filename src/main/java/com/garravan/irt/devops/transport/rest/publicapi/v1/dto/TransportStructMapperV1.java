package com.garravan.irt.devops.transport.rest.publicapi.v1.dto;

import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.factory.Mappers;

/**
 * Maps transports and transport processes to their public v1 form.
 */
@Mapper
public interface TransportStructMapperV1 {

    TransportStructMapperV1 INSTANCE = Mappers.getMapper(TransportStructMapperV1.class);

    @Mapping(target = "landscapeName", source = "landscape.name")
    @Mapping(target = "ticketIds", source = "tickets")
    TransportV1 transportToTransportV1(Transport transport);

    @Mapping(target = "processId", source = "requestId")
    @Mapping(target = "transportId", source = "startTransportProcessRequest.transportId")
    @Mapping(target = "hasErrors", expression = "java(transportProcess.hasResultItemsWithErrors())")
    @Mapping(target = "items", source = "resultItems")
    TransportProcessV1 transportProcessToTransportProcessV1(TransportProcess transportProcess);

    @Mapping(target = "landscapeItemLabel", source = "landscapeItem.systemDescription")
    @Mapping(target = "objectName", source = "objectDisplayedName")
    @Mapping(target = "objectType", source = "trackedObjectType")
    TransportV1.TransportItemV1 transportItemToTransportItemV1(TransportItem transportItem);

    @Mapping(target = "objectName", source = "sourceTrackedObjectName")
    @Mapping(target = "objectType", source = "sourceTrackedObjectType")
    TransportProcessV1.TransportedObjectResultV1 resultItemToTransportedObjectResultV1(ObjectTransportContext resultItem);

    /**
     * A ticket of the transport is listed by its id.
     */
    default String ticketToTicketId(Ticket ticket) {
        return ticket.getId();
    }
}
