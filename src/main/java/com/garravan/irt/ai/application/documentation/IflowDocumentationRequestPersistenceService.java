package com.garravan.irt.ai.application.documentation;

import com.garravan.irt.ai.domain.documentation.exception.DocumentationUpToDateException;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.dao.daowrapper.IflowDocumentationDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.util.Date;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Records that an iFlow needs documentation: a PENDING documentation row for the iFlow's current
 * content, which the batch job then sends to OpenAI.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IflowDocumentationRequestPersistenceService {

    private final IflowDocumentationDao iflowDocumentationDao;
    private final TrackedObjectSearchService trackedObjectSearchService;

    /**
     * Creates the PENDING request, or resets the iFlow's existing documentation to PENDING for its
     * new content.
     *
     * @throws DocumentationUpToDateException when the documentation already covers, or is already
     *                                        queued for, the current content and no sync is forced
     */
    @Transactional
    public void createDocumentationRequest(
        String trackedObjectId,
        boolean forceSync,
        Agent agent,
        String organizationId,
        boolean batchMode
    ) {
        String agentId = agent.getId();
        log.debug("#createDocumentationRequest trackedObjectId={} forceSync={} agentId={} organizationId={}",
            trackedObjectId, forceSync, agentId, organizationId);

        TrackedObject trackedObject = trackedObjectSearchService.getObjectByIdAndOrganizationId(trackedObjectId, organizationId, batchMode);
        if (trackedObject == null) {
            throw new ApplicationException("iFlow not found: " + trackedObjectId);
        }

        Date now = new Date();
        IflowDocumentation existing = iflowDocumentationDao.findByTrackedObjectId(trackedObjectId, agentId, organizationId);
        if (existing == null) {
            IflowDocumentation documentation = new IflowDocumentation();
            documentation.setTrackedObjectId(trackedObjectId);
            documentation.setAgentId(agentId);
            documentation.setOrganizationId(organizationId);
            documentation.setPayloadId(trackedObject.getPayloadId());
            documentation.setStatus(IflowDocumentationStatus.PENDING);
            documentation.setCreatedAt(now);
            documentation.setLastUpdatedAt(now);
            iflowDocumentationDao.insert(documentation);
            return;
        }

        boolean sameContent = Objects.equals(existing.getPayloadId(), trackedObject.getPayloadId());
        if (!forceSync && sameContent && existing.getStatus() != IflowDocumentationStatus.FAILED) {
            throw new DocumentationUpToDateException(
                "Documentation of trackedObjectId=" + trackedObjectId + " is " + existing.getStatus() + " for the current content"
            );
        }

        existing.setPayloadId(trackedObject.getPayloadId());
        existing.setStatus(IflowDocumentationStatus.PENDING);
        existing.setBatchId(null);
        existing.setErrorGenerationMsg(null);
        existing.setLastUpdatedAt(now);
        iflowDocumentationDao.update(existing);
    }
}
