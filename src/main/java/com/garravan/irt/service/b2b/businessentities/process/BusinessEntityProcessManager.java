/*
 * Keeps an in-memory registry of running business entity processes, keyed by request id, so a
 * process can be found by the id given back to the caller. Entries expire twelve hours after they
 * are written, and after that a lookup fails with ObjectNotFoundException.
 */
package com.garravan.irt.service.b2b.businessentities.process;

import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.service.b2b.businessentities.domain.AbstractBusinessEntityProcessContext;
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
public class BusinessEntityProcessManager {

    /**
     * Pattern for the start trace: day-month-year, 24-hour time with seconds, and the zone offset.
     * FastDateFormat instances can be shared across threads.
     */
    private static final FastDateFormat DATE_FORMAT_FOR_TRACES = FastDateFormat.getInstance("dd-MM-yyyy HH:mm:ss Z");

    private final Cache<String, AbstractBusinessEntityProcessContext> processContextCache;

    public BusinessEntityProcessManager() {
        // Expiry counts from the put, not from the last read, so even a process that is polled
        // often drops out twelve hours after it was registered.
        processContextCache = Caffeine.newBuilder().expireAfterWrite(12L, TimeUnit.HOURS).build();
    }

    /**
     * Registers process context of Business Entities creation in the cache
     *
     * @param processContext - process context of Business Entities creation
     */
    synchronized void registerBusinessEntityProcessAbstractContext(AbstractBusinessEntityProcessContext processContext) {
        // The start line is added to the context's progress before the context becomes visible in
        // the cache.
        processContext.logProgress(String.format(
                "Started process at %s by %s (%s)",
                DATE_FORMAT_FOR_TRACES.format(new Date()),
                processContext.getRequest().getCurrentUserName(),
                processContext.getRequest().getCurrentUserTechnicalId()
        ));
        processContextCache.put(processContext.getRequestId(), processContext);
    }

    /**
     * @param processId - Business Entity creation process id
     * @return {@link AbstractBusinessEntityProcessContext}
     */
    public AbstractBusinessEntityProcessContext getBusinessEntityProcessContext(String processId) {
        // getIfPresent returns null for an unknown id and for an expired entry alike, and both
        // cases lead to the same not-found error.
        AbstractBusinessEntityProcessContext processContext = processContextCache.getIfPresent(processId);
        if (processContext == null) {
            throw new ObjectNotFoundException(String.format(
                    "Business entity process with id '%s' was not found",
                    processId
            ));
        }
        return processContext;
    }
}
