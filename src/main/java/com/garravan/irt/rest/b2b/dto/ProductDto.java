/*
 * Plain Lombok bean for one product in the reference data, as listed in
 * InfrastructureDataDto.products.
 */
package com.garravan.irt.rest.b2b.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * DTO of a B2B product (SAP application).
 */
@Getter
@Setter
@ToString
@Schema(description = "B2B product (SAP application)")
public class ProductDto {

    @Schema(description = "Technical name of the product")
    private String name;
    @Schema(description = "Display title of the product")
    private String title;
    /**
     * This is a primitive boolean, so an unset value serialises as false rather than null, unlike
     * every other field here.
     */
    @Schema(description = "Whether the product is a third-party product")
    private boolean thirdParty;
    @Schema(description = "Parent product")
    private String parent;
    @Schema(description = "Creation date")
    private Date createdAt;
    @Schema(description = "User who created the product")
    private String createdBy;
    @Schema(description = "Last modification date")
    private Date modifiedAt;
    @Schema(description = "User who last modified the product")
    private String modifiedBy;
    /**
     * SystemTypeDto.sapProduct is documented as a product metadata id, so matching it against this
     * field finds the product a system type is based on.
     */
    @Schema(description = "Metadata id of the product")
    private String metadataId;
}
