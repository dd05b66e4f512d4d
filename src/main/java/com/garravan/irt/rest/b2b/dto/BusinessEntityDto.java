/*
 * Lombok generates the getters, setters and toString of this plain mutable bean, which carries one
 * business entity back to REST clients, and the Schema annotations describe its JSON in the
 * OpenAPI document. It has no logic, so each value is whatever the code filling it sets, and any
 * unset field stays null.
 */
package com.garravan.irt.rest.b2b.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * DTO of a B2B business entity (a partner profile or a subsidiary).
 */
@Getter
@Setter
@ToString
@Schema(description = "B2B business entity (a partner profile or a subsidiary)")
public class BusinessEntityDto {

    /**
     * Kept as a plain String, unlike the TrackedObjectType enum field of
     * BusinessEntityGetCommunicationsRequestDto, so any type value passes through here unchanged.
     */
    @Schema(description = "Type of the tracked object. For partner profiles it is CLOUD_TRADING_PARTNER or CLOUD_COMMUNICATION_PARTNER; for subsidiaries it is CLOUD_COMPANY_PROFILE or CLOUD_SUBSIDIARY.")
    private String trackedObjectType;
    @Schema(description = "Human-readable title of the tracked object type (e.g. \"Trading Partner\").")
    private String trackedObjectTypeTitle;

    /**
     * Per the request DTO's own schema, a client passes this value as businessEntityId when asking
     * for the entity's communications.
     */
    @Schema(description = "External id of the entity (the TPM object name)")
    private String externalId;
    @Schema(description = "Id of the latest tracked object version")
    private String trackedObjectId;
    @Schema(description = "Id of the tracked object group")
    private String trackedObjectGroupId;

    @Schema(description = "Display name of the entity")
    private String name;
    @Schema(description = "Short name of the entity")
    private String shortName;
    @Schema(description = "URL of the entity")
    private String url;
    @Schema(description = "Country of the entity")
    private String country;

    @Schema(description = "User who created the entity")
    private String createdBy;
    @Schema(description = "Creation date of the entity")
    private Date createdDate;
    @Schema(description = "User who last modified the entity")
    private String lastModifiedBy;
    @Schema(description = "Last modification date of the entity")
    private Date lastModifiedDate;

    /**
     * This pairs with the parentCompanyId of BusinessEntityGetCommunicationsRequestDto, which that
     * request's schema requires for subsidiaries.
     */
    @Schema(description = "Id of the parent company. Only set for a subsidiary (currently always \"myCompany\").")
    private String parentCompanyId;
}
