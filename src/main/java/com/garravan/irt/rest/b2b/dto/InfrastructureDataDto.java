/*
 * Bundles the B2B reference lists returned together in one response: system types, type systems,
 * products, and sender and receiver adapters. Each list is set independently through its setter
 * and is null until then.
 */
package com.garravan.irt.rest.b2b.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * DTO of the B2B infrastructure reference data: the system types, type systems, products and
 * adapters.
 */
@Getter
@Setter
@ToString
@Schema(description = "B2B infrastructure reference data (system types, type systems, products and adapters)")
public class InfrastructureDataDto {

    @Schema(description = "Available system types")
    private List<SystemTypeDto> systemTypes;

    @Schema(description = "Available type systems")
    private List<TypeSystemDto> typeSystems;

    @Schema(description = "Available products (SAP applications)")
    private List<ProductDto> products;

    /**
     * Sender and receiver adapters share the AdapterDto type and are told apart only by which of
     * the two lists holds them.
     */
    @Schema(description = "Available sender communication adapters")
    private List<AdapterDto> senderAdapters;

    @Schema(description = "Available receiver communication adapters")
    private List<AdapterDto> receiverAdapters;
}
