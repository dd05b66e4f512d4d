/*
 * Turns business-entity service objects into REST DTOs by creating each DTO and copying properties
 * through setters. A search result has its entity list converted through toBusinessEntityDtoList,
 * which calls toBusinessEntityDto for each element, while the paging numbers are copied alongside.
 * A system's communications go through the protected list helper, which calls toCommunicationDto
 * for each element. Every method returns null for null input, and the list methods keep element
 * order while sizing the new list to the source.
 */
package com.garravan.irt.rest.b2b.mapper;

import com.garravan.irt.rest.b2b.dto.BusinessEntitiesSearchResponseDto;
import com.garravan.irt.rest.b2b.dto.BusinessEntityDto;
import com.garravan.irt.rest.b2b.dto.BusinessEntitySystemWithCommunicationsDto;
import com.garravan.irt.service.b2b.businessentities.dto.BusinessEntitiesSearchResult;
import com.garravan.irt.service.b2b.businessentities.dto.BusinessEntity;
import com.garravan.irt.service.b2b.businessentities.dto.BusinessEntitySystemWithCommunications;

import java.util.ArrayList;
import java.util.List;

public class BusinessEntityDtoMapperImpl implements BusinessEntityDtoMapper {

    @Override
    public BusinessEntityDto toBusinessEntityDto(BusinessEntity businessEntity) {
        if ( businessEntity == null ) {
            return null;
        }

        BusinessEntityDto businessEntityDto = new BusinessEntityDto();

        // The tracked object type is turned into a String through its name() method. When it is
        // null, the setter is skipped and the DTO field keeps its value from construction.
        if ( businessEntity.getTrackedObjectType() != null ) {
            businessEntityDto.setTrackedObjectType( businessEntity.getTrackedObjectType().name() );
        }
        // The title is copied as given and is not derived from the type name set above.
        businessEntityDto.setTrackedObjectTypeTitle( businessEntity.getTrackedObjectTypeTitle() );
        businessEntityDto.setExternalId( businessEntity.getExternalId() );
        businessEntityDto.setTrackedObjectId( businessEntity.getTrackedObjectId() );
        businessEntityDto.setTrackedObjectGroupId( businessEntity.getTrackedObjectGroupId() );
        businessEntityDto.setName( businessEntity.getName() );
        businessEntityDto.setShortName( businessEntity.getShortName() );
        businessEntityDto.setUrl( businessEntity.getUrl() );
        businessEntityDto.setCountry( businessEntity.getCountry() );
        businessEntityDto.setCreatedBy( businessEntity.getCreatedBy() );
        businessEntityDto.setCreatedDate( businessEntity.getCreatedDate() );
        businessEntityDto.setLastModifiedBy( businessEntity.getLastModifiedBy() );
        businessEntityDto.setLastModifiedDate( businessEntity.getLastModifiedDate() );
        businessEntityDto.setParentCompanyId( businessEntity.getParentCompanyId() );

        return businessEntityDto;
    }

    @Override
    public List<BusinessEntityDto> toBusinessEntityDtoList(List<BusinessEntity> businessEntities) {
        if ( businessEntities == null ) {
            return null;
        }

        // Null elements in the source become null entries, because toBusinessEntityDto returns
        // null for them: three entities with the middle one null give a three-entry list with null
        // in the middle.
        List<BusinessEntityDto> list = new ArrayList<BusinessEntityDto>( businessEntities.size() );
        for ( BusinessEntity businessEntity : businessEntities ) {
            list.add( toBusinessEntityDto( businessEntity ) );
        }

        return list;
    }

    @Override
    public BusinessEntitiesSearchResponseDto toBusinessEntitiesSearchResponseDto(BusinessEntitiesSearchResult searchResult) {
        if ( searchResult == null ) {
            return null;
        }

        BusinessEntitiesSearchResponseDto businessEntitiesSearchResponseDto = new BusinessEntitiesSearchResponseDto();

        // A null entity list stays null rather than becoming empty, so clients can see a null list
        // next to a nonzero totalCount.
        businessEntitiesSearchResponseDto.setBusinessEntities( toBusinessEntityDtoList( searchResult.getBusinessEntities() ) );
        // The paging figures are copied unchanged, and nothing here checks them against the size
        // of the converted list.
        businessEntitiesSearchResponseDto.setTotalCount( searchResult.getTotalCount() );
        businessEntitiesSearchResponseDto.setPageNumber( searchResult.getPageNumber() );
        businessEntitiesSearchResponseDto.setTotalPages( searchResult.getTotalPages() );

        return businessEntitiesSearchResponseDto;
    }

    @Override
    public BusinessEntitySystemWithCommunicationsDto toBusinessEntitySystemWithCommunicationsDto(BusinessEntitySystemWithCommunications system) {
        if ( system == null ) {
            return null;
        }

        BusinessEntitySystemWithCommunicationsDto businessEntitySystemWithCommunicationsDto = new BusinessEntitySystemWithCommunicationsDto();

        businessEntitySystemWithCommunicationsDto.setSystemId( system.getSystemId() );
        businessEntitySystemWithCommunicationsDto.setSystemName( system.getSystemName() );
        businessEntitySystemWithCommunicationsDto.setSystemAlias( system.getSystemAlias() );
        businessEntitySystemWithCommunicationsDto.setSystemTypeId( system.getSystemTypeId() );
        businessEntitySystemWithCommunicationsDto.setSystemTypeName( system.getSystemTypeName() );
        businessEntitySystemWithCommunicationsDto.setSystemPurpose( system.getSystemPurpose() );
        // Communications go through the protected helper rather than a method declared in the
        // interface. A null list stays null and an empty one becomes a new empty list.
        businessEntitySystemWithCommunicationsDto.setCommunications( communicationListToCommunicationDtoList( system.getCommunications() ) );

        return businessEntitySystemWithCommunicationsDto;
    }

    @Override
    public List<BusinessEntitySystemWithCommunicationsDto> toBusinessEntitySystemWithCommunicationsDtoList(List<BusinessEntitySystemWithCommunications> systems) {
        if ( systems == null ) {
            return null;
        }

        List<BusinessEntitySystemWithCommunicationsDto> list = new ArrayList<BusinessEntitySystemWithCommunicationsDto>( systems.size() );
        for ( BusinessEntitySystemWithCommunications businessEntitySystemWithCommunications : systems ) {
            // Each system is converted on its own, so each DTO gets its own converted
            // communication list.
            list.add( toBusinessEntitySystemWithCommunicationsDto( businessEntitySystemWithCommunications ) );
        }

        return list;
    }

    @Override
    public BusinessEntitySystemWithCommunicationsDto.CommunicationDto toCommunicationDto(BusinessEntitySystemWithCommunications.Communication communication) {
        if ( communication == null ) {
            return null;
        }

        BusinessEntitySystemWithCommunicationsDto.CommunicationDto communicationDto = new BusinessEntitySystemWithCommunicationsDto.CommunicationDto();

        communicationDto.setCommunicationName( communication.getCommunicationName() );
        communicationDto.setCommunicationAlias( communication.getCommunicationAlias() );
        // Direction and adapter type are copied as the same values, with no conversion between
        // representations.
        communicationDto.setCommunicationDirection( communication.getCommunicationDirection() );
        communicationDto.setCommunicationAdapterType( communication.getCommunicationAdapterType() );
        communicationDto.setCommunicationEndpoint( communication.getCommunicationEndpoint() );

        return communicationDto;
    }

    /**
     * Used only by the system conversion and not declared in the interface. Because it is
     * protected, a subclass can override it to change how communication lists are built.
     */
    protected List<BusinessEntitySystemWithCommunicationsDto.CommunicationDto> communicationListToCommunicationDtoList(List<BusinessEntitySystemWithCommunications.Communication> list) {
        if ( list == null ) {
            return null;
        }

        // Sized to the source list and filled in source order, with null communications kept as
        // null entries.
        List<BusinessEntitySystemWithCommunicationsDto.CommunicationDto> list1 = new ArrayList<BusinessEntitySystemWithCommunicationsDto.CommunicationDto>( list.size() );
        for ( BusinessEntitySystemWithCommunications.Communication communication : list ) {
            list1.add( toCommunicationDto( communication ) );
        }

        return list1;
    }
}
