package com.garravan.irt.rest.publicapi.v1.dto.agreement;

import com.garravan.irt.service.agreement.domain.AgreementActionProcessContext;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

/**
 * MapStruct mapper that projects {@link AgreementActionProcessContext} into the versioned
 * {@link AgreementActionProcessV1} response.
 */
@Mapper
public interface AgreementActionStructMapperV1 {

    /**
     * A single shared instance. The generated mapper has no fields, so sharing it across threads
     * keeps no state.
     */
    AgreementActionStructMapperV1 INSTANCE = Mappers.getMapper(AgreementActionStructMapperV1.class);

    /**
     * The context's {@code requestId} is surfaced as the public {@code processId}; {@code startTime}/{@code endTime}
     * are formatted as {@code yyyy-MM-dd'T'HH:mm:ss.SSSZ} strings.
     */
    @Mappings({
            // A pattern ending in Z gives an offset such as +0000, not a literal Z or +00:00.
            // Clients that parse ISO-8601 strictly may need to handle this.
            @Mapping(source = "requestId", target = "processId"),
            @Mapping(source = "startTime", target = "startDate", dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"),
            @Mapping(source = "endTime", target = "endDate", dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    })
    AgreementActionProcessV1 toAgreementActionProcessV1(AgreementActionProcessContext context);

}
