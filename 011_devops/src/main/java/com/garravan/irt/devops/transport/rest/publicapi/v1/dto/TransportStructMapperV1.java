package com.garravan.irt.devops.transport.rest.publicapi.v1.dto;

import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * Maps transports and transport processes to their public v1 form.
 */
@Mapper
public interface TransportStructMapperV1 {

    TransportStructMapperV1 INSTANCE = Mappers.getMapper(TransportStructMapperV1.class);

    TransportV1 transportToTransportV1(Transport transport);

    TransportProcessV1 transportProcessToTransportProcessV1(TransportProcess transportProcess);
}
