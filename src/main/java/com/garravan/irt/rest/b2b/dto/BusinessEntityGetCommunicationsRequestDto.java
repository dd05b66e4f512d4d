/*
 * Binds the JSON body that identifies one business entity of an agent and turns it into the
 * service-layer GetBusinessEntitiesCommunicationsRequest. Its only behaviour is
 * toGetBusinessEntitiesCommunicationsRequest, which hands the four bound values to a new service
 * request.
 */
package com.garravan.irt.rest.b2b.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.service.b2b.businessentities.dto.GetBusinessEntitiesCommunicationsRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Request identifying a single business entity (a partner profile or a company/subsidiary) of a
 * given agent whose communications should be read.
 */
@Getter
@Setter
@ToString
public class BusinessEntityGetCommunicationsRequestDto {

    /**
     * The field is the TrackedObjectType enum, but the schema declares String with the four
     * allowable names, so the OpenAPI document shows a string limited to those values.
     */
    @Schema(
        description = "Type of the business entity the communications belong to: CLOUD_TRADING_PARTNER or CLOUD_COMMUNICATION_PARTNER for partner profiles; CLOUD_COMPANY_PROFILE or CLOUD_SUBSIDIARY for company/subsidiaries.",
        implementation = String.class,
        allowableValues = {"CLOUD_TRADING_PARTNER", "CLOUD_COMMUNICATION_PARTNER", "CLOUD_COMPANY_PROFILE", "CLOUD_SUBSIDIARY"},
        requiredMode = Schema.RequiredMode.REQUIRED
    )
    private TrackedObjectType trackedObjectType;

    @Schema(description = "Id of the agent (CPI system) that owns the business entity.", requiredMode = Schema.RequiredMode.REQUIRED)
    private String agentId;

    @Schema(description = "External id of the business entity whose communications should be read (the externalId returned by the search API — the TPM object id).", requiredMode = Schema.RequiredMode.REQUIRED)
    private String businessEntityId;

    @Schema(description = "External id of the parent company (the parentCompanyId returned by the search API). Required only when the entity is a subsidiary.")
    private String parentCompanyId;

    /**
     * Copies the four fields one to one, with no checks. requiredMode only documents the contract,
     * so a missing agentId or businessEntityId arrives as null in the new request. parentCompanyId
     * stays null for partner profiles unless it was sent.
     */
    public GetBusinessEntitiesCommunicationsRequest toGetBusinessEntitiesCommunicationsRequest() {
        GetBusinessEntitiesCommunicationsRequest request = new GetBusinessEntitiesCommunicationsRequest();
        request.setAgentId(agentId);
        request.setTrackedObjectType(trackedObjectType);
        request.setBusinessEntityId(businessEntityId);
        request.setParentCompanyId(parentCompanyId);
        return request;
    }
}
