package com.garravan.irt.common.facade;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Activating and updating Cloud TPM agreements for execution, for callers outside the agreement
 * services.
 */
public interface AgreementTaskServiceFacade {

    void activateAgreement(String agentId, String agreementId, String organizationId);

    void updateAgreement(String agentId, String agreementId, List<String> transactionIds, String organizationId);

    Set<String> findActivatedAgreementIds(String agentId, Collection<String> agreementIds, String organizationId);
}
