package com.garravan.irt.service.agreementcreation.api.dto;

import com.garravan.irt.common.model.devops.pitocpimigration.CreateAgreementRequest;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Request to create a trading partner agreement on a CPI agent from the selected template,
 * company, partner profile and B2B scenario.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class AgreementCreationProcessRequest extends AbstractProcessRequest {

    private String agentId;
    private String agreementName;
    private CreateAgreementRequest createAgreementRequest;

    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "Agreement creation request is not valid: ");
        validator.requireStringIsNotBlank(agentId, "agentId is required");
        validator.requireStringIsNotBlank(agreementName, "agreementName is required");
        validator.requireObjectIsNotNull(createAgreementRequest, "createAgreementRequest is required");
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
