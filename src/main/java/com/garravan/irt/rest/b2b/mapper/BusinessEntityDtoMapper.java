/*
 * Declares conversions from business-entity service results to REST DTOs. These cover single
 * entities and lists of them, paged search results that wrap such a list, and systems together
 * with their nested communications. The list and search-result conversions are built on the
 * single-item ones, and callers reach the implementation through the INSTANCE constant.
 */
package com.garravan.irt.rest.b2b.mapper;

import com.garravan.irt.rest.b2b.dto.BusinessEntitiesSearchResponseDto;
import com.garravan.irt.rest.b2b.dto.BusinessEntityDto;
import com.garravan.irt.rest.b2b.dto.BusinessEntitySystemWithCommunicationsDto;
import com.garravan.irt.service.b2b.businessentities.dto.BusinessEntitiesSearchResult;
import com.garravan.irt.service.b2b.businessentities.dto.BusinessEntity;
import com.garravan.irt.service.b2b.businessentities.dto.BusinessEntitySystemWithCommunications;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface BusinessEntityDtoMapper {

    /**
     * Mappers.getMapper finds the same-package class named after this interface with an Impl
     * suffix and creates it once. That class has no fields, so the single instance is shared by
     * every caller.
     */
    BusinessEntityDtoMapper INSTANCE = Mappers.getMapper(BusinessEntityDtoMapper.class);

    /**
     * Maps BusinessEntity to BusinessEntityDto
     */
    BusinessEntityDto toBusinessEntityDto(BusinessEntity businessEntity);

    /**
     * Maps list of BusinessEntity to list of BusinessEntityDto
     */
    List<BusinessEntityDto> toBusinessEntityDtoList(List<BusinessEntity> businessEntities);

    /**
     * Maps BusinessEntitiesSearchResult to BusinessEntitiesSearchResponseDto
     */
    BusinessEntitiesSearchResponseDto toBusinessEntitiesSearchResponseDto(BusinessEntitiesSearchResult searchResult);

    /**
     * Maps BusinessEntitySystemWithCommunications to BusinessEntitySystemWithCommunicationsDto
     */
    BusinessEntitySystemWithCommunicationsDto toBusinessEntitySystemWithCommunicationsDto(BusinessEntitySystemWithCommunications system);

    /**
     * Maps list of BusinessEntitySystemWithCommunications to list of BusinessEntitySystemWithCommunicationsDto
     */
    List<BusinessEntitySystemWithCommunicationsDto> toBusinessEntitySystemWithCommunicationsDtoList(
            List<BusinessEntitySystemWithCommunications> systems
    );

    /**
     * Maps Communication to CommunicationDto
     */
    BusinessEntitySystemWithCommunicationsDto.CommunicationDto toCommunicationDto(
            BusinessEntitySystemWithCommunications.Communication communication
    );

}
