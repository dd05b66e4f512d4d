/*
 * Plain Lombok bean for one system type in the reference data, carried in
 * InfrastructureDataDto.systemTypes. It nests AdministrativeDataDto for audit data and a map of
 * multi-valued searchable attributes.
 */
package com.garravan.irt.rest.b2b.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * DTO of a B2B system type.
 */
@Getter
@Setter
@ToString
@Schema(description = "B2B system type")
public class SystemTypeDto {

    @Schema(description = "Id of the system type")
    private String id;
    @Schema(description = "Name of the system type")
    private String name;
    @Schema(description = "Deployment type (e.g. OnPremise or Cloud)")
    private String deploymentType;
    /**
     * Links to ProductDto.metadataId, not to the product's name or title.
     */
    @Schema(description = "SAP product (metadata id) the system type is based on")
    private String sapProduct;
    @Schema(description = "Document schema version")
    private String documentSchemaVersion;
    @Schema(description = "Artifact status")
    private String artifactStatus;
    @Schema(description = "Unique id")
    private String uniqueId;
    @Schema(description = "Artifact type")
    private String artifactType;
    @Schema(description = "Display name")
    private String displayName;
    @Schema(description = "Administrative (audit) metadata")
    private AdministrativeDataDto administrativeData;
    /**
     * Each attribute name can map to several values. Lombok's getter and setter expose the map
     * itself rather than a copy.
     */
    @Schema(description = "Searchable attributes, keyed by attribute name")
    private Map<String, List<String>> searchableAttributes;
}
