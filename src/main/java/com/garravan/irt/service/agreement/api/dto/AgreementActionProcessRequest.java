/*
 * Carries one agreement action request (agent, agreement ids, action and, for updates, the B2B
 * scenario group ids per agreement) and checks it with validate(). The checks are registered on
 * one Validator and the final call reports whatever they registered. UPDATE adds two rules: the
 * group-id map must be non-empty, and its keys must be a subset of agreementIds.
 */
package com.garravan.irt.service.agreement.api.dto;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class AgreementActionProcessRequest extends AbstractProcessRequest {

    private String agentId;
    private Set<String> agreementIds;
    private Map<String, List<String>> agreementIdToB2BScenarioTrackedObjectGroupIds;
    private AgreementAction agreementAction;

    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "Agreement action request is not valid: ");
        validator.requireStringIsNotBlank(agentId, "agentId is required");
        validator.requireCollectionIsNotEmpty(agreementIds, "agreementIds must be defined");
        validator.requireObjectIsNotNull(agreementAction, "agreementAction is required");
        if (AgreementAction.UPDATE.equals(agreementAction)) {
            validator.requireMapIsNotEmpty(
                agreementIdToB2BScenarioTrackedObjectGroupIds,
                "agreementIdToB2BScenarioTrackedObjectGroupIds must be defined"
            );
            // The earlier checks register errors instead of returning, so either field can still
            // be null here; this guard stops the subset check from failing with a
            // NullPointerException.
            if (agreementIds != null && agreementIdToB2BScenarioTrackedObjectGroupIds != null) {
                // Removing from the map's own keySet would delete entries from the request, so the
                // keys are copied first. The TreeSet keeps the error message sorted: keys {A, B,
                // C} with agreementIds {A} report [B, C].
                Set<String> keys = new TreeSet<>(agreementIdToB2BScenarioTrackedObjectGroupIds.keySet());
                keys.removeAll(agreementIds);
                validator.requireConditionIsMet(
                    keys::isEmpty,
                    String.format(
                        "every key of agreementIdToB2BScenarioTrackedObjectGroupIds must also be present in agreementIds, " +
                            "but these are not: %s",
                        keys
                    )
                );
            }
        }
        validator.throwIfAtLeastOneErrorRegistered();
    }

}
