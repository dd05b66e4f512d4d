package com.garravan.irt.rest.b2b.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.service.b2b.businessentities.api.CreateCommunicationsBusinessEntityRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Body of the business-entity "create communications" endpoint: the agent id and entity ids of a partner profile,
 * company or subsidiary, the {@link #trackedObjectType} discriminator naming that kind, a list of system ids to create
 * the communications on and the sender/receiver parameters. These mirror
 * {@link com.garravan.irt.service.b2b.businessentities.api.CreateCommunicationsBusinessEntityRequest}, which this DTO maps
 * onto via {@link #toCreateCommunicationsBusinessEntityRequest()}.
 */
@Getter
@Setter
@ToString
public class BusinessEntityCreateCommunicationsRequestDto {

    /**
     * Bound as an enum: a value outside TrackedObjectType fails at deserialization, before this
     * mapper runs.
     */
    @Schema(
        description = "Type of the business entity the communications belong to: CLOUD_TRADING_PARTNER or "
            + "CLOUD_COMMUNICATION_PARTNER for partner profiles; CLOUD_COMPANY_PROFILE or CLOUD_SUBSIDIARY for "
            + "company/subsidiaries.",
        implementation = String.class,
        allowableValues = {"CLOUD_TRADING_PARTNER", "CLOUD_COMMUNICATION_PARTNER", "CLOUD_COMPANY_PROFILE", "CLOUD_SUBSIDIARY"},
        requiredMode = Schema.RequiredMode.REQUIRED
    )
    private TrackedObjectType trackedObjectType;

    @Schema(description = "Id of the agent (CPI system) that owns the business entity.", requiredMode = Schema.RequiredMode.REQUIRED)
    private String agentId;

    @Schema(
        description = "External id of the business entity (partner profile / company / subsidiary) the "
            + "communications belong to (the externalId returned by the search API — the TPM object id).",
        requiredMode = Schema.RequiredMode.REQUIRED
    )
    private String businessEntityId;

    /**
     * Left null for partner profiles and companies; it is forwarded unchanged either way.
     */
    @Schema(
        description = "External id of the parent company (the parentCompanyId returned by the search API). Required "
            + "only when the entity is a subsidiary."
    )
    private String parentCompanyId;

    /**
     * The list reference is passed on, not copied, so the request and this DTO share it.
     */
    @Schema(description = "Ids of the systems on which the communications should be created.", requiredMode = Schema.RequiredMode.REQUIRED)
    private List<String> systemIds;

    @Schema(
        description = "Sender/receiver communication parameters (adapter types, names/aliases and AS2 settings).",
        requiredMode = Schema.RequiredMode.REQUIRED
    )
    private BusinessEntityCreateCommunicationsParametersRequestDto communicationsParameters;

    /**
     * Maps this wire DTO onto the request consumed by the create-communications service. The sender/receiver
     * parameters are converted to an {@link com.garravan.irt.service.b2b.businessentities.dto.CommunicationsParametersDto}
     * via their own mapper.
     */
    public CreateCommunicationsBusinessEntityRequest toCreateCommunicationsBusinessEntityRequest() {
        CreateCommunicationsBusinessEntityRequest request = new CreateCommunicationsBusinessEntityRequest();
        request.setTrackedObjectType(trackedObjectType);
        request.setAgentId(agentId);
        request.setBusinessEntityId(businessEntityId);
        request.setParentCompanyId(parentCompanyId);
        request.setSystemIds(systemIds);
        // A missing parameters object becomes null rather than an exception, which leaves the
        // required check to the service.
        request.setCommunicationsParameters(
            communicationsParameters == null ? null : communicationsParameters.toCommunicationsParametersDto()
        );
        return request;
    }
}
