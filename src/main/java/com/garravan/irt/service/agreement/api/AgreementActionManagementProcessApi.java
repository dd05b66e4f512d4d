package com.garravan.irt.service.agreement.api;

import com.garravan.irt.service.agreement.api.dto.AgreementActionProcessRequest;

/**
 * Starts agreement action processes (activate, deactivate, update, delete) in the background.
 */
public interface AgreementActionManagementProcessApi {

    /**
     * Validates the request, starts the process and returns its id.
     */
    String runAgreementActionProcess(AgreementActionProcessRequest agreementActionProcessRequest);
}
