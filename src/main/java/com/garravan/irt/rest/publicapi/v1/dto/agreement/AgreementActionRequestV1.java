/*
 * Carries the body of a call that starts an agreement action and turns it, together with an action
 * chosen outside the body, into the service-layer AgreementActionProcessRequest. The conversion
 * copies field values one to one and checks none of them, so the rules written in the schema text
 * are kept elsewhere or not at all.
 */
package com.garravan.irt.rest.publicapi.v1.dto.agreement;

import com.garravan.irt.service.agreement.api.dto.AgreementAction;
import com.garravan.irt.service.agreement.api.dto.AgreementActionProcessRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Request to start an agreement operation. The operation itself
 * ({@link com.garravan.irt.service.agreement.api.dto.AgreementAction}) is supplied separately, not here.
 */
@Getter
@Setter
@ToString
public class AgreementActionRequestV1 {

    @Schema(description = "Id of the agent (CPI system) that owns the agreements.", requiredMode = Schema.RequiredMode.REQUIRED)
    private String agentId;

    @Schema(description = "Ids of the agreements to act on. Required for every action.", requiredMode = Schema.RequiredMode.REQUIRED)
    private Set<String> agreementIds;

    /**
     * Keys are agreement ids, values are tracked-object group ids; e.g. {"A1": ["G1", "G2"]} asks
     * UPDATE to touch two scenario groups of agreement A1, and A1 must then also appear in
     * agreementIds.
     */
    @Schema(description = "For the UPDATE action only: maps each agreement id to the tracked-object group ids of the B2B scenarios to update "
            + "(the trackedObjectGroupId values returned by the B2B scenario read API). "
            + "Required for UPDATE; ignored by the other actions. "
            + "Every key must also be present in agreementIds.")
    private Map<String, List<String>> agreementIdToB2BScenarioTrackedObjectGroupIds;

    /**
     * A primitive boolean, so it reads false unless the body sets it, which gives the
     * synchronize-first default.
     */
    @Schema(description = "If true, skip the initial synchronization and run the action directly. "
            + "Defaults to false, which first synchronizes the agreements with SAP before running the action.", defaultValue = "false")
    private boolean skipInitialSynchronization;

    /**
     * The action is a parameter rather than a field, so one request body can be reused for
     * whichever action the caller passes.
     */
    public AgreementActionProcessRequest toAgreementActionProcessRequest(AgreementAction agreementAction) {
        AgreementActionProcessRequest request = new AgreementActionProcessRequest();
        request.setAgentId(agentId);
        // The same Set and Map references are handed to the service request, so later changes to
        // this bean's collections would show there too.
        request.setAgreementIds(agreementIds);
        request.setAgreementIdToB2BScenarioTrackedObjectGroupIds(agreementIdToB2BScenarioTrackedObjectGroupIds);
        request.setAgreementAction(agreementAction);
        request.setSkipInitialSynchronization(skipInitialSynchronization);
        return request;
    }

}
