package com.garravan.irt.service.agreement.execution;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessContext;

/**
 * Runs one agreement action on one agreement tracked object.
 */
@FunctionalInterface
public interface AgreementActionExecutor {

    void execute(AgreementActionProcessContext agreementActionProcessContext, TrackedObject agreementTrackedObject);
}
