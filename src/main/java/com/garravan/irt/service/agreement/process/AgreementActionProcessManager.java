/*
 * Keeps agreement action processes in an in-memory Caffeine cache keyed by request id, so status
 * lookups can find a process after it has started. Registration sets the starting stage from the
 * requested action and the skip-initial-synchronization flag, adds a start trace to the context's
 * progress log, and stores the context. Lookup returns the cached context or throws
 * ObjectNotFoundException, so a process can only be found after it is registered and before its
 * entry expires.
 */
package com.garravan.irt.service.agreement.process;

import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.service.agreement.api.dto.AgreementActionProcessRequest;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessContext;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessStage;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class AgreementActionProcessManager {

    /**
     * FastDateFormat is thread-safe, so one shared static instance serves concurrent
     * registrations; the Z pattern letter prints the numeric zone offset.
     */
    private final static FastDateFormat DATE_FORMAT_FOR_TRACES = FastDateFormat.getInstance("dd-MM-yyyy HH:mm:ss Z");

    private final Cache<String, AgreementActionProcessContext> agreementActionProcessContextCache;

    public AgreementActionProcessManager() {
        // Entries expire twelve hours after the last put for their key; reads do not extend that
        // lifetime.
        agreementActionProcessContextCache = Caffeine.newBuilder()
            .expireAfterWrite(12, TimeUnit.HOURS)
            .build();
    }

    /**
     * Any stage already on the context is overwritten. With the flag false every action starts at
     * INITIAL_SYNCHRONIZATION; with it true the action's own stage is used, so DELETE gives
     * DELETE_AGREEMENT. Re-registering a request id that is already cached replaces the earlier
     * entry.
     */
    public synchronized AgreementActionProcessContext registerAgreementActionProcessContextNewProcess(
        AgreementActionProcessContext agreementActionProcessContext
    ) {
        log.debug("#registerAgreementActionProcessContextNewProcess: agreementActionProcessContext = {}", agreementActionProcessContext);

        AgreementActionProcessRequest agreementActionProcessContextRequest = agreementActionProcessContext.getRequest();
        boolean skipInitialSynchronization = agreementActionProcessContextRequest.isSkipInitialSynchronization();
        AgreementActionProcessStage stage = switch (agreementActionProcessContextRequest.getAgreementAction()) {
            case ACTIVATE -> skipInitialSynchronization ? AgreementActionProcessStage.ACTIVATE_AGREEMENT : AgreementActionProcessStage.INITIAL_SYNCHRONIZATION;
            case DEACTIVATE -> skipInitialSynchronization ? AgreementActionProcessStage.DEACTIVATE_AGREEMENT : AgreementActionProcessStage.INITIAL_SYNCHRONIZATION;
            case UPDATE -> skipInitialSynchronization ? AgreementActionProcessStage.UPDATE_AGREEMENT : AgreementActionProcessStage.INITIAL_SYNCHRONIZATION;
            case DELETE -> skipInitialSynchronization ? AgreementActionProcessStage.DELETE_AGREEMENT : AgreementActionProcessStage.INITIAL_SYNCHRONIZATION;
        };

        agreementActionProcessContext.setStage(stage);
        agreementActionProcessContext.logProgress(
            String.format(
                "Started process at %s by %s (%s)",
                DATE_FORMAT_FOR_TRACES.format(new Date()),
                agreementActionProcessContextRequest.getCurrentUserName(),
                agreementActionProcessContextRequest.getCurrentUserTechnicalId()
            )
        );

        // The key must be the same id that callers later pass to getAgreementActionProcessContext.
        agreementActionProcessContextCache.put(agreementActionProcessContext.getRequestId(), agreementActionProcessContext);
        log.debug("AgreementActionProcessContext is registered, requestId: {}", agreementActionProcessContext.getRequestId());
        return agreementActionProcessContext;
    }

    public AgreementActionProcessContext getAgreementActionProcessContext(String processId) {
        log.debug("#getAgreementActionProcessContext: processId = {}", processId);
        // This method is not synchronized and relies on the cache's own thread safety; an unknown
        // or expired id returns null here and is reported as not found.
        AgreementActionProcessContext agreementActionProcessContext = agreementActionProcessContextCache.getIfPresent(processId);
        if (agreementActionProcessContext == null) {
            throw new ObjectNotFoundException(
                String.format("Agreement action process with id '%s' was not found", processId)
            );
        }
        return agreementActionProcessContext;
    }
}
