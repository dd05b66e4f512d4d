package com.garravan.irt.service.agreementcreation.api;

import com.garravan.irt.service.agreementcreation.api.dto.AgreementCreationProcessRequest;

/**
 * Starts agreement creation processes in the background.
 */
public interface AgreementCreationProcessApi {

    /**
     * Validates the request, starts the process and returns its id.
     */
    String runAgreementCreationProcess(AgreementCreationProcessRequest agreementCreationProcessRequest);
}
