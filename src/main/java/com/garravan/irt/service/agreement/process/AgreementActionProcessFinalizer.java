package com.garravan.irt.service.agreement.process;

import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessContext;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessStage;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.springframework.stereotype.Service;

/**
 * Ends agreement action processes: marks the registered context finished, with the error message
 * when the process failed.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AgreementActionProcessFinalizer {

    private final AgreementActionProcessManager agreementActionProcessManager;

    /**
     * Finishes the process with the given id if it is still registered; an unknown or expired id
     * is only logged. Returns the finished context, or null.
     */
    public AgreementActionProcessContext finishAgreementActionProcessIfRegistered(
        @Header("processId") String processId,
        @Header("errorMessage") String errorMessage
    ) {
        log.debug("#finishAgreementActionProcessIfRegistered: processId = {}, errorMessage = {}", processId, errorMessage);
        AgreementActionProcessContext context;
        try {
            context = agreementActionProcessManager.getAgreementActionProcessContext(processId);
        } catch (ObjectNotFoundException ex) {
            log.warn("Agreement action process {} is not registered: {}", processId, ex.getMessage());
            return null;
        }
        if (!context.isFinished()) {
            context.setStage(AgreementActionProcessStage.FINISHED);
            context.finish(errorMessage);
        }
        return context;
    }
}
