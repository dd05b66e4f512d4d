/*
 * Bundles trading reference lists from the TPM entity package: system types, type systems,
 * products, and adapters split into sender and receiver lists. All are mutable fields with
 * generated accessors and toString.
 */
package com.garravan.irt.service.b2b.businessentities.dto;

import com.garravan.integration.tpm.entity.trading.Adapter;
import com.garravan.integration.tpm.entity.trading.Product;
import com.garravan.integration.tpm.entity.trading.SystemType;
import com.garravan.integration.tpm.entity.trading.TypeSystem;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class InfrastructureData {

    private List<SystemType> systemTypes;
    private List<TypeSystem> typeSystems;
    private List<Product> products;
    private List<Adapter> senderAdapters;
    private List<Adapter> receiverAdapters;

}
