/*
 * Keeps an in-memory registry of agreement-creation process contexts keyed by request id, with
 * each entry expiring 12 hours after it was written. Registration is synchronized: it rejects a
 * context whose agreement name matches an unfinished registered process, then logs the start time
 * and user into the context and stores it. Lookup by id throws not-found for ids that were never
 * registered or have already expired.
 */
package com.garravan.irt.service.agreementcreation.process;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.service.agreementcreation.domain.AgreementCreationProcessContext;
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
public class AgreementCreationProcessManager {

    /**
     * FastDateFormat is thread-safe, so one shared static instance can format trace timestamps for
     * all processes.
     */
    private static final FastDateFormat DATE_FORMAT_FOR_TRACES = FastDateFormat.getInstance("dd-MM-yyyy HH:mm:ss Z");

    private final Cache<String, AgreementCreationProcessContext> agreementCreationProcessContextCache;

    /**
     * Expiry counts from the last put, regardless of whether the process has finished, so even a
     * running process disappears after 12 hours.
     */
    public AgreementCreationProcessManager() {
        this.agreementCreationProcessContextCache = Caffeine.newBuilder().
                expireAfterWrite(12, TimeUnit.HOURS).
                build();
    }

    /**
     * The uniqueness check and the put share one lock, so two concurrent registrations with the
     * same agreement name cannot both pass; a context reusing an existing request id replaces the
     * stored one.
     */
    synchronized void registerAgreementCreationProcessContext(AgreementCreationProcessContext context) {
        requireThatAgreementCreationProcessIsUnique(context);

        context.logProgress(String.format(
                "Started process at %s by %s (%s)",
                DATE_FORMAT_FOR_TRACES.format(new Date()),
                context.getRequest().getCurrentUserName(),
                context.getRequest().getCurrentUserTechnicalId()
        ));
        agreementCreationProcessContextCache.put(context.getRequestId(), context);
    }

    public AgreementCreationProcessContext getAgreementCreationProcessContext(String processId) {
        AgreementCreationProcessContext agreementCreationProcessContext = agreementCreationProcessContextCache.
                getIfPresent(processId);
        // A null result covers both unknown ids and entries that have expired.
        if (agreementCreationProcessContext == null) {
            throw new ObjectNotFoundException(String.format(
                    "Agreement creation process with id '%s' was not found",
                    processId
            ));
        }
        return agreementCreationProcessContext;
    }

    /**
     * Only unfinished contexts block a new one, and names are compared with equals
     * (case-sensitive); expired entries are gone from the map view and never block.
     */
    private void requireThatAgreementCreationProcessIsUnique(AgreementCreationProcessContext context) {
        boolean hasNotFinishedProcessesWithSameAgreementName = agreementCreationProcessContextCache.asMap().values().
                stream().
                filter(agreementCreationProcessContext -> !agreementCreationProcessContext.isFinished()).
                map(agreementCreationProcessContext -> agreementCreationProcessContext.getRequest().getAgreementName()).
                anyMatch(agreementName -> agreementName.equals(context.getRequest().getAgreementName()));

        if (hasNotFinishedProcessesWithSameAgreementName) {
            throw new ApplicationException(
                    "AgreementCreationProcessContext for Agreement with name '%s' is already in progress".
                            formatted(context.getRequest().getAgreementName())
            );
        }
    }
}
