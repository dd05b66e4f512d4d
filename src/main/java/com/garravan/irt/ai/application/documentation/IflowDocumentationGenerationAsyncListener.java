/*
 * Reacts to IFlow documentation request creation events on a separate executor, either after the
 * publishing transaction commits or at once when no transaction is active. Only CPI IFlow objects
 * of agents with IFlow documentation enabled are handled. For these, a lock keyed by organization,
 * agent and object is held while the include filters from the agent's additional data are checked.
 * In-scope objects get a documentation request through the persistence service. Out-of-scope
 * objects instead lose a blank PENDING draft, if one exists. A documentation-up-to-date outcome is
 * only logged.
 */
package com.garravan.irt.ai.application.documentation;

import com.garravan.irt.ai.domain.documentation.exception.DocumentationUpToDateException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.event.IflowDocumentationRequestCreationEvent;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.common.progress.ProcessLock;
import com.garravan.irt.dao.daowrapper.IflowDocumentationDao;
import com.garravan.irt.service.iflowdocumentation.IflowDocumentationScopeFilter;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Asynchronously creates IFlow documentation requests on documentation request creation events.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class IflowDocumentationGenerationAsyncListener {

    /**
     * Creates the documentation request for in-scope IFlows; a DocumentationUpToDateException
     * thrown inside the try ends handling with a debug log instead of propagating.
     */
    private final IflowDocumentationRequestPersistenceService iflowDocumentationRequestPersistenceService;
    /**
     * Used only to look up and delete the blank draft of an out-of-scope IFlow.
     */
    private final IflowDocumentationDao iflowDocumentationDao;

    /**
     * Both the object type check and the enable flag must hold before any locking; for any other
     * object type or a disabled agent, only a trace line is written and nothing is stored.
     */
    @Async("ioAsyncExecutor")
    @TransactionalEventListener(fallbackExecution = true)
    public void handleIflowSearchDocumentationGenerationEvent(IflowDocumentationRequestCreationEvent event) {
        TrackedObject trackedObject = event.trackedObject();
        String trackedObjectId = trackedObject.getId();
        Agent agent = event.agent();
        boolean batchMode = event.batchMode();

        String agentId = agent.getId();
        Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();

        if (trackedObject.getObjectType() == TrackedObjectType.CPI_IFLOW && additionalData.isEnableIFlowDocumentation()) {
            // Example: organization o1, agent a1 and object t1 give doc_generate_o1_a1_t1, so
            // events for the same object of the same agent and organization share one key.
            String lockKey = "doc_generate_" + event.organizationId() + "_" + agentId + "_" + trackedObjectId;

            // Taken just before the try, so the finally releases this key on every later path,
            // including the early return for out-of-scope objects and any exception.
            ProcessLock.lock(lockKey);

            try {
                // An IFlow outside the include filters gets no documentation; an existing PENDING
                // draft without documentation text is deleted.
                if (!IflowDocumentationScopeFilter.isInScope(
                    trackedObject.getSwcName(), trackedObject.getName(), additionalData
                )) {
                    log.debug(
                        "#handleIflowSearchDocumentationGenerationEvent out of scope - skipping trackedObjectId={} swcName={} name={} agentId={}",
                        trackedObjectId, trackedObject.getSwcName(), trackedObject.getName(), agentId
                    );
                    // Runs while the key is still held; the return that follows still passes
                    // through the finally.
                    removeOutOfScopePendingDocumentation(trackedObjectId, agentId, event.organizationId());
                    return;
                }

                log.debug(
                    "#handleIflowSearchDocumentationGenerationEvent processing trackedObjectId={}, agentId={}, organizationId={}",
                    trackedObjectId, agentId, event.organizationId()
                );

                // The event's force-sync and batch-mode flags are passed through unchanged,
                // together with the full agent.
                iflowDocumentationRequestPersistenceService.createDocumentationRequest(
                    trackedObjectId, event.isForceSync(), agent, event.organizationId(), batchMode
                );
            } catch (DocumentationUpToDateException documentationUpToDateException) {
                log.debug(
                    "#handleIflowSearchDocumentationGenerationEvent skipped trackedObject={} agentId={} organizationId={} message={}",
                    trackedObject.getName(), agentId, event.organizationId(), documentationUpToDateException.getMessage()
                );
            } finally {
                ProcessLock.unlock(lockKey);
            }
        } else {
            log.trace(
                "#handleIflowSearchDocumentationGenerationEvent skipping: objectType={}, enableIFlowDocumentation={}, trackedObjectId={}, agentId={}",
                trackedObject.getObjectType(), additionalData.isEnableIFlowDocumentation(), trackedObjectId, agentId
            );
        }
    }

    /**
     * Deletes only a draft that is PENDING with blank text. A missing record, any other status, or
     * a draft with text is left untouched, so written documentation is kept even after the IFlow
     * drops out of scope; an IN_BATCH draft with blank text is also kept.
     */
    private void removeOutOfScopePendingDocumentation(String trackedObjectId, String agentId, String organizationId) {
        IflowDocumentation existingDocumentation = iflowDocumentationDao.findByTrackedObjectId(
            trackedObjectId, agentId, organizationId
        );
        if (existingDocumentation != null
            && existingDocumentation.getStatus() == IflowDocumentationStatus.PENDING
            && StringUtils.isBlank(existingDocumentation.getDocumentationText())) {
            iflowDocumentationDao.deleteByIds(List.of(existingDocumentation.getId()), agentId, organizationId);
            log.debug(
                "#removeOutOfScopePendingDocumentation deleted pending documentation id={}, trackedObjectId={}, agentId={}",
                existingDocumentation.getId(), trackedObjectId, agentId
            );
        }
    }
}
