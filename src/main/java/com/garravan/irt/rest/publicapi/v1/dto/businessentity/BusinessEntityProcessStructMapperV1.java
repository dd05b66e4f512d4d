/*
 * Declares the MapStruct mapping from a business-entity process context to the public v1 process
 * DTO, and INSTANCE obtains the generated implementation through Mappers.getMapper so callers need
 * no injection.
 */
package com.garravan.irt.rest.publicapi.v1.dto.businessentity;

import com.garravan.irt.service.b2b.businessentities.domain.AbstractBusinessEntityProcessContext;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public interface BusinessEntityProcessStructMapperV1 {

    BusinessEntityProcessStructMapperV1 INSTANCE = Mappers.getMapper(BusinessEntityProcessStructMapperV1.class);

    @Mappings({
        // Only these three properties need explicit rules: requestId is renamed, and both times
        // become strings in the given pattern; the remaining properties map by matching names.
        @Mapping(source = "requestId", target = "processId"),
        @Mapping(source = "startTime", target = "startDate", dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"),
        @Mapping(source = "endTime", target = "endDate", dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    })
    BusinessEntityProcessV1 toBusinessEntityProcessV1(AbstractBusinessEntityProcessContext businessEntityProcessContext);

}
