/*
 * Builds the follow-up synchronization request that a business entity process sends once its main
 * work is done, and recovers the process id when that synchronization reports back.
 * preparePostSynchronizationRequest is called with a Camel processId header. It loads the shared
 * process context from BusinessEntityProcessManager, marks it as being in the post-synchronization
 * stage, and stamps the request with headers that the finished event carries back. fetchProcessId
 * later reads one of those headers from the SynchronizationFinishedEvent, so the two methods must
 * agree on the header key. The tracked-object filter is built per context subtype and is attached
 * only when it names something.
 */
package com.garravan.irt.service.b2b.businessentities.process;

import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.service.b2b.businessentities.domain.AbstractBusinessEntityProcessContext;
import com.garravan.irt.service.b2b.businessentities.domain.BusinessEntityProcessContext;
import com.garravan.irt.service.b2b.businessentities.domain.BusinessEntityProcessStage;
import com.garravan.irt.service.b2b.businessentities.domain.CreateCommunicationsProcessContext;
import com.garravan.irt.service.b2b.businessentities.domain.DeleteBusinessEntityProcessContext;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class BusinessEntityProcessSynchronizationService {

    private final BusinessEntityProcessManager businessEntityProcessManager;

    /**
     * Changes the shared context's stage before building the request, so the stage already reads
     * POST_SYNCHRONIZATION even if a later step throws.
     */
    public CttSynchronizationRequest preparePostSynchronizationRequest(@Header("processId") String processId) {
        log.debug("#preparePostSynchronizationRequest: processId = {}", processId);
        AbstractBusinessEntityProcessContext processContext = businessEntityProcessManager.getBusinessEntityProcessContext(processId);
        processContext.setStage(BusinessEntityProcessStage.POST_SYNCHRONIZATION);

        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequestForTpmObject();
        synchronizationRequest.setAgentId(processContext.getRequest().getAgentId());
        // The destination header names the seda route that should receive the finished event;
        // purgeWhenStopping makes Camel drop queued events when that route's consumer stops.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), "seda:finishBusinessEntityProcessAfterPostSynchronizationRoute?purgeWhenStopping=true"
        );
        // The context's request id is stored under the BUSINESS_ENTITY_PROCESS_ID key, which is
        // the key fetchProcessId reads back.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.BUSINESS_ENTITY_PROCESS_ID.name(), processContext.getRequestId()
        );

        applyPostSynchronizationFilter(synchronizationRequest, processContext);

        return synchronizationRequest;
    }

    public String fetchProcessId(
        @Header("synchronizationFinishedEvent") SynchronizationFinishedEvent synchronizationFinishedEvent
    ) {
        log.debug("#fetchProcessId: synchronizationFinishedEvent = {}", synchronizationFinishedEvent);
        // Returns null if the event carries no such header; a non-String value under that key
        // fails the cast with ClassCastException.
        return (String) synchronizationFinishedEvent.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.BUSINESS_ENTITY_PROCESS_ID.name());
    }

    /**
     * Collects the objects the process touched: the created entity id, the entity the
     * communications were created for, or every deleted tracked object by name.
     */
    private void applyPostSynchronizationFilter(
        CttSynchronizationRequest synchronizationRequest,
        AbstractBusinessEntityProcessContext processContext
    ) {
        CpiTrackedObjectsSynchronizationFilter synchronizationFilter = new CpiTrackedObjectsSynchronizationFilter();
        switch (processContext) {
            case BusinessEntityProcessContext createContext -> addTrackedObject(
                synchronizationFilter,
                createContext.getRequest().getTrackedObjectType(),
                createContext.getCreatedBusinessEntityId()
            );
            case CreateCommunicationsProcessContext createCommunicationsContext -> addTrackedObject(
                synchronizationFilter,
                createCommunicationsContext.getRequest().getTrackedObjectType(),
                createCommunicationsContext.getRequest().getBusinessEntityId()
            );
            case DeleteBusinessEntityProcessContext deleteContext -> {
                // An empty deleted list adds nothing, so the filter stays empty and is not
                // attached below.
                for (TrackedObjectShortInfo deletedTrackedObject : deleteContext.getDeletedTrackedObjects()) {
                    addTrackedObject(
                        synchronizationFilter,
                        deletedTrackedObject.getTrackedObjectType(),
                        deletedTrackedObject.getName()
                    );
                }
            }
            // Any other context type only logs a warning, which leaves the filter empty and the
            // request without a filter.
            default -> log.warn("Unexpected business entity process context type: {}", processContext.getClass().getSimpleName());
        }

        // When nothing was added, the request keeps no filter at all rather than an empty one.
        if (synchronizationFilter.hasAnyCloudTpmObjects()) {
            synchronizationRequest.setTrackedObjectsSynchronizationFilter(synchronizationFilter);
        }
    }

    /**
     * Skips entries with a null type or a null, empty or whitespace-only id; for example, a create
     * context whose created entity id was never set contributes nothing.
     */
    private void addTrackedObject(
        CpiTrackedObjectsSynchronizationFilter synchronizationFilter,
        TrackedObjectType trackedObjectType,
        String sapObjectId
    ) {
        if (trackedObjectType != null && StringUtils.isNotBlank(sapObjectId)) {
            synchronizationFilter.addTrackedObjectName(sapObjectId, trackedObjectType);
        }
    }

}
