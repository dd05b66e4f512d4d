/*
 * Converts infrastructure entities into REST DTOs by building each DTO fresh and copying
 * properties one at a time through setters. toInfrastructureDataDto hands each of its five
 * collections to the matching list method, and each list method calls the single-item method for
 * every element. System types go one level deeper, into administrative data. Every method returns
 * null for a null argument. The class holds no fields, so the shared INSTANCE carries nothing from
 * one call to the next.
 */
package com.garravan.irt.rest.b2b.mapper;

import com.garravan.integration.tpm.entity.AdministrativeData;
import com.garravan.integration.tpm.entity.trading.Adapter;
import com.garravan.integration.tpm.entity.trading.Product;
import com.garravan.integration.tpm.entity.trading.SystemType;
import com.garravan.integration.tpm.entity.trading.TypeSystem;
import com.garravan.integration.tpm.entity.trading.TypeSystemVersion;
import com.garravan.irt.rest.b2b.dto.AdapterDto;
import com.garravan.irt.rest.b2b.dto.AdministrativeDataDto;
import com.garravan.irt.rest.b2b.dto.InfrastructureDataDto;
import com.garravan.irt.rest.b2b.dto.ProductDto;
import com.garravan.irt.rest.b2b.dto.SystemTypeDto;
import com.garravan.irt.rest.b2b.dto.TypeSystemDto;
import com.garravan.irt.rest.b2b.dto.TypeSystemVersionDto;
import com.garravan.irt.service.b2b.businessentities.dto.InfrastructureData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class B2BInfrastructureDtoMapperImpl implements B2BInfrastructureDtoMapper {

    @Override
    public InfrastructureDataDto toInfrastructureDataDto(InfrastructureData infrastructureData) {
        // A null aggregate yields null rather than an empty DTO, so callers must check the result
        // before reading its lists.
        if ( infrastructureData == null ) {
            return null;
        }

        InfrastructureDataDto infrastructureDataDto = new InfrastructureDataDto();

        // Each collection goes through its list method, so a null collection stays null in the DTO
        // while an empty one becomes a new empty list.
        infrastructureDataDto.setSystemTypes( toSystemTypeDtoList( infrastructureData.getSystemTypes() ) );
        infrastructureDataDto.setTypeSystems( toTypeSystemDtoList( infrastructureData.getTypeSystems() ) );
        infrastructureDataDto.setProducts( toProductDtoList( infrastructureData.getProducts() ) );
        // Sender and receiver adapters use the same list conversion but are converted separately,
        // so the two lists stay apart in the DTO.
        infrastructureDataDto.setSenderAdapters( toAdapterDtoList( infrastructureData.getSenderAdapters() ) );
        infrastructureDataDto.setReceiverAdapters( toAdapterDtoList( infrastructureData.getReceiverAdapters() ) );

        return infrastructureDataDto;
    }

    @Override
    public SystemTypeDto toSystemTypeDto(SystemType systemType) {
        if ( systemType == null ) {
            return null;
        }

        SystemTypeDto systemTypeDto = new SystemTypeDto();

        systemTypeDto.setId( systemType.getId() );
        systemTypeDto.setName( systemType.getName() );
        systemTypeDto.setDeploymentType( systemType.getDeploymentType() );
        systemTypeDto.setSapProduct( systemType.getSapProduct() );
        systemTypeDto.setDocumentSchemaVersion( systemType.getDocumentSchemaVersion() );
        systemTypeDto.setArtifactStatus( systemType.getArtifactStatus() );
        systemTypeDto.setUniqueId( systemType.getUniqueId() );
        systemTypeDto.setArtifactType( systemType.getArtifactType() );
        systemTypeDto.setDisplayName( systemType.getDisplayName() );
        // Nested administrative data is converted by toAdministrativeDataDto, so a system type
        // without it ends up with a null administrativeData in the DTO.
        systemTypeDto.setAdministrativeData( toAdministrativeDataDto( systemType.getAdministrativeData() ) );
        Map<String, List<String>> map = systemType.getSearchableAttributes();
        if ( map != null ) {
            // The copy keeps the source map's iteration order but is shallow: the List values are
            // the same objects as in the entity, so a change made to a list through either side
            // shows in both. When the map is null, the setter is skipped and the DTO keeps
            // whatever value its field had after construction.
            systemTypeDto.setSearchableAttributes( new LinkedHashMap<>( map ) );
        }

        return systemTypeDto;
    }

    @Override
    public List<SystemTypeDto> toSystemTypeDtoList(List<SystemType> systemTypes) {
        if ( systemTypes == null ) {
            return null;
        }

        // Presized to the source to avoid regrowth. Order follows the source, and a null element
        // maps to a null entry because toSystemTypeDto returns null for it, so [a, null, b]
        // becomes [dto(a), null, dto(b)].
        List<SystemTypeDto> list = new ArrayList<SystemTypeDto>( systemTypes.size() );
        for ( SystemType systemType : systemTypes ) {
            list.add( toSystemTypeDto( systemType ) );
        }

        return list;
    }

    @Override
    public AdministrativeDataDto toAdministrativeDataDto(AdministrativeData administrativeData) {
        if ( administrativeData == null ) {
            return null;
        }

        AdministrativeDataDto administrativeDataDto = new AdministrativeDataDto();

        administrativeDataDto.setCreatedAt( administrativeData.getCreatedAt() );
        administrativeDataDto.setModifiedAt( administrativeData.getModifiedAt() );
        administrativeDataDto.setModifiedBy( administrativeData.getModifiedBy() );
        administrativeDataDto.setCreatedBy( administrativeData.getCreatedBy() );

        return administrativeDataDto;
    }

    @Override
    public TypeSystemDto toTypeSystemDto(TypeSystem typeSystem) {
        if ( typeSystem == null ) {
            return null;
        }

        TypeSystemDto typeSystemDto = new TypeSystemDto();

        // Only the id and acronym are carried over; every other property of the type system is
        // dropped by this conversion.
        typeSystemDto.setId( typeSystem.getId() );
        typeSystemDto.setAcronym( typeSystem.getAcronym() );

        return typeSystemDto;
    }

    @Override
    public List<TypeSystemDto> toTypeSystemDtoList(List<TypeSystem> typeSystems) {
        if ( typeSystems == null ) {
            return null;
        }

        // Same shape as the other list methods: a null list gives null, an empty list gives an
        // empty list, and element order and null entries are kept.
        List<TypeSystemDto> list = new ArrayList<TypeSystemDto>( typeSystems.size() );
        for ( TypeSystem typeSystem : typeSystems ) {
            list.add( toTypeSystemDto( typeSystem ) );
        }

        return list;
    }

    @Override
    public TypeSystemVersionDto toTypeSystemVersionDto(TypeSystemVersion typeSystemVersion) {
        if ( typeSystemVersion == null ) {
            return null;
        }

        TypeSystemVersionDto typeSystemVersionDto = new TypeSystemVersionDto();

        // A type-system version is reduced to its id and displayId.
        typeSystemVersionDto.setId( typeSystemVersion.getId() );
        typeSystemVersionDto.setDisplayId( typeSystemVersion.getDisplayId() );

        return typeSystemVersionDto;
    }

    @Override
    public List<TypeSystemVersionDto> toTypeSystemVersionDtoList(List<TypeSystemVersion> typeSystemVersions) {
        if ( typeSystemVersions == null ) {
            return null;
        }

        // No method in this class calls this list conversion; it serves direct callers of the
        // interface.
        List<TypeSystemVersionDto> list = new ArrayList<TypeSystemVersionDto>( typeSystemVersions.size() );
        for ( TypeSystemVersion typeSystemVersion : typeSystemVersions ) {
            list.add( toTypeSystemVersionDto( typeSystemVersion ) );
        }

        return list;
    }

    @Override
    public ProductDto toProductDto(Product product) {
        if ( product == null ) {
            return null;
        }

        ProductDto productDto = new ProductDto();

        productDto.setName( product.getName() );
        productDto.setTitle( product.getTitle() );
        productDto.setThirdParty( product.isThirdParty() );
        productDto.setParent( product.getParent() );
        // Product audit fields are copied flat onto the DTO, whereas system types nest the same
        // kind of data under a separate administrative-data object.
        productDto.setCreatedAt( product.getCreatedAt() );
        productDto.setCreatedBy( product.getCreatedBy() );
        productDto.setModifiedAt( product.getModifiedAt() );
        productDto.setModifiedBy( product.getModifiedBy() );
        productDto.setMetadataId( product.getMetadataId() );

        return productDto;
    }

    @Override
    public List<ProductDto> toProductDtoList(List<Product> products) {
        if ( products == null ) {
            return null;
        }

        List<ProductDto> list = new ArrayList<ProductDto>( products.size() );
        for ( Product product : products ) {
            list.add( toProductDto( product ) );
        }

        return list;
    }

    @Override
    public AdapterDto toAdapterDto(Adapter adapter) {
        if ( adapter == null ) {
            return null;
        }

        AdapterDto adapterDto = new AdapterDto();

        // An adapter is reduced to its name and version.
        adapterDto.setName( adapter.getName() );
        adapterDto.setVersion( adapter.getVersion() );

        return adapterDto;
    }

    @Override
    public List<AdapterDto> toAdapterDtoList(List<Adapter> adapters) {
        if ( adapters == null ) {
            return null;
        }

        // Serves both the sender and receiver adapter lists of the aggregate; a null list gives
        // null and an empty list gives an empty list.
        List<AdapterDto> list = new ArrayList<AdapterDto>( adapters.size() );
        for ( Adapter adapter : adapters ) {
            list.add( toAdapterDto( adapter ) );
        }

        return list;
    }

    @Override
    public TypeSystem toTypeSystem(TypeSystemDto typeSystemDto) {
        if ( typeSystemDto == null ) {
            return null;
        }

        // A new entity is built with only the id and acronym set, so every other field keeps the
        // value it had after construction, and the result is not a full copy of any existing type
        // system.
        TypeSystem typeSystem = new TypeSystem();

        typeSystem.setId( typeSystemDto.getId() );
        typeSystem.setAcronym( typeSystemDto.getAcronym() );

        return typeSystem;
    }
}
