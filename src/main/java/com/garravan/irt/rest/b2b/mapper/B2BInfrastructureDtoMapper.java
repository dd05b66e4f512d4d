/*
 * Declares the conversions from trading-partner infrastructure entities to their REST DTOs, plus
 * one reverse conversion from a type-system DTO back to an entity. The entities covered are system
 * types, type systems and their versions, products, adapters and administrative data. The
 * conversion for the whole infrastructure aggregate is built from the per-type and list
 * conversions declared below. Callers reach the implementation through the INSTANCE constant.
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

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface B2BInfrastructureDtoMapper {

    /**
     * Mappers.getMapper finds the class in the same package that is named after this interface
     * with an Impl suffix and creates one instance of it, which every caller then shares.
     */
    B2BInfrastructureDtoMapper INSTANCE = Mappers.getMapper(B2BInfrastructureDtoMapper.class);

    /**
     * Entry point for the aggregate; every other conversion it needs is declared in this
     * interface.
     */
    InfrastructureDataDto toInfrastructureDataDto(InfrastructureData infrastructureData);

    SystemTypeDto toSystemTypeDto(SystemType systemType);

    List<SystemTypeDto> toSystemTypeDtoList(List<SystemType> systemTypes);

    AdministrativeDataDto toAdministrativeDataDto(AdministrativeData administrativeData);

    TypeSystemDto toTypeSystemDto(TypeSystem typeSystem);

    List<TypeSystemDto> toTypeSystemDtoList(List<TypeSystem> typeSystems);

    TypeSystemVersionDto toTypeSystemVersionDto(TypeSystemVersion typeSystemVersion);

    List<TypeSystemVersionDto> toTypeSystemVersionDtoList(List<TypeSystemVersion> typeSystemVersions);

    ProductDto toProductDto(Product product);

    List<ProductDto> toProductDtoList(List<Product> products);

    AdapterDto toAdapterDto(Adapter adapter);

    List<AdapterDto> toAdapterDtoList(List<Adapter> adapters);

    /**
     * Runs the other way, from DTO back to entity, and carries over only the id and acronym.
     */
    TypeSystem toTypeSystem(TypeSystemDto typeSystemDto);
}
