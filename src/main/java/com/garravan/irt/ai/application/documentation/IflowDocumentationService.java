package com.garravan.irt.ai.application.documentation;

import com.garravan.irt.ai.application.documentation.embedding.IflowDocumentationEmbeddingService;
import com.garravan.irt.ai.domain.documentation.IflowDocumentationPromptBuilder;
import com.garravan.irt.ai.domain.documentation.IflowDocumentationRenderer;
import com.garravan.irt.ai.domain.documentation.exception.DocumentationUpToDateException;
import com.garravan.irt.ai.infrastructure.documentation.dto.GenerateDocumentationRequest;
import com.garravan.irt.ai.infrastructure.openai.OpenAIClient;
import com.garravan.irt.ai.infrastructure.openai.PropertyBasedOpenAIClientProvider;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.iflowcontentbatch.BatchType;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;
import com.garravan.irt.common.model.iflowdocumentation.FailedDocumentationInfo;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.dao.daowrapper.IflowDocumentationDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Reads the stored iFlow documentation and generates it on request: the iFlow content is sent to
 * the documentation model, the JSON answer stored as COMPLETED documentation and, when asked for,
 * its embedding computed right away.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IflowDocumentationService {

    private static final String NON_JSON_RESPONSE_MESSAGE = "OpenAI returned non-JSON documentation response";

    private final IflowDocumentationDao iflowDocumentationDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final AgentSearchService agentSearchService;
    private final PropertyBasedOpenAIClientProvider openAIClientProvider;
    private final IflowDocumentationEmbeddingService iflowDocumentationEmbeddingService;

    public IflowDocumentation getDocumentation(String trackedObjectId, String agentId, String organizationId) {
        log.debug("#getDocumentation trackedObjectId={} agentId={} organizationId={}", trackedObjectId, agentId, organizationId);
        return iflowDocumentationDao.findByTrackedObjectId(trackedObjectId, agentId, organizationId);
    }

    public List<IflowDocumentation> getDocumentations(List<String> trackedObjectIds, String agentId, String organizationId) {
        log.debug("#getDocumentations trackedObjectIds={} agentId={} organizationId={}", trackedObjectIds.size(), agentId, organizationId);
        return iflowDocumentationDao.findByTrackedObjectIds(trackedObjectIds, agentId, organizationId);
    }

    /**
     * Whether OpenAI is set up, so documentation can be generated for the organization.
     */
    public boolean isAiConfigured(String organizationId) {
        return openAIClientProvider.isConfigured(organizationId);
    }

    /**
     * Number of the agent's documentation records in each status.
     */
    public DocumentationStats getStats(String agentId, String organizationId) {
        log.debug("#getStats agentId={} organizationId={}", agentId, organizationId);
        int pending = iflowDocumentationDao.countByStatusPerAgent(IflowDocumentationStatus.PENDING, agentId, organizationId);
        int inBatch = iflowDocumentationDao.countByStatusPerAgent(IflowDocumentationStatus.IN_BATCH, agentId, organizationId);
        int completed = iflowDocumentationDao.countByStatusPerAgent(IflowDocumentationStatus.COMPLETED, agentId, organizationId);
        int failed = iflowDocumentationDao.countByStatusPerAgent(IflowDocumentationStatus.FAILED, agentId, organizationId);
        return new DocumentationStats(pending + inBatch + completed + failed, pending, inBatch, completed, failed);
    }

    public List<FailedDocumentationInfo> getFailedDocumentations(String agentId, String organizationId) {
        log.debug("#getFailedDocumentations agentId={} organizationId={}", agentId, organizationId);
        return iflowDocumentationDao.findFailedDocumentationInfoPerAgent(agentId, organizationId);
    }

    /**
     * Generates the documentation of the iFlow now, through the real-time API.
     *
     * @throws DocumentationUpToDateException when the stored documentation already covers the
     *                                        iFlow's current content and regeneration is not forced
     */
    public void generateAndStoreDocumentation(GenerateDocumentationRequest request, String organizationId, boolean batchMode) {
        String trackedObjectId = request.trackedObjectId();
        String agentId = request.agentId();
        log.debug("#generateAndStoreDocumentation request={} organizationId={} batchMode={}", request, organizationId, batchMode);

        Agent agent = agentSearchService.getAgentByIdAndOrganizationId(agentId, organizationId);
        if (request.requireDocumentationEnabled() && !agent.getDeserializedAdditionalData().isEnableIFlowDocumentation()) {
            throw new ApplicationException("IFlow Documentation is not enabled for this agent");
        }

        TrackedObject trackedObject = trackedObjectSearchService.getByIdAndOrganizationIdWithPayload(trackedObjectId, organizationId, batchMode);
        if (trackedObject == null || !agentId.equals(trackedObject.getAgentId())) {
            throw new ApplicationException("iFlow not found: " + trackedObjectId);
        }
        if (trackedObject.getObjectType() != TrackedObjectType.CPI_IFLOW) {
            throw new ApplicationException("Tracked object is not an iFlow: " + trackedObjectId);
        }

        IflowDocumentation existing = iflowDocumentationDao.findByTrackedObjectId(trackedObjectId, agentId, organizationId);
        if (!request.forceRegeneration() && isUpToDate(existing, trackedObject)) {
            throw new DocumentationUpToDateException(
                "Documentation of iFlow " + trackedObject.getName() + " is up to date"
            );
        }

        BlobStoreEntry payloadEntry = trackedObject.getPayloadEntry();
        if (payloadEntry == null || payloadEntry.getPayload() == null) {
            throw new ApplicationException("iFlow " + trackedObject.getName() + " has no content to document");
        }
        payloadEntry.stringifyPayload();
        String prompt = IflowDocumentationPromptBuilder.buildPrompt(payloadEntry.getStringifiedPayload());

        OpenAIClient openAIClient = openAIClientProvider.getClient(organizationId, BatchType.DOCUMENTATION);
        String documentationText = openAIClient.generateResponse(prompt);

        Date now = new Date();
        IflowDocumentation documentation = existing != null ? existing : newDocumentation(trackedObject, organizationId, now);
        documentation.setPayloadId(trackedObject.getPayloadId());
        documentation.setLastUpdatedAt(now);
        documentation.setBatchId(null);

        if (IflowDocumentationRenderer.parse(documentationText) == null) {
            // The answer is kept out of the documentation; the record shows the failure instead.
            documentation.markAsFailed(NON_JSON_RESPONSE_MESSAGE);
            save(documentation, existing == null);
            throw new ApplicationException(NON_JSON_RESPONSE_MESSAGE + " for iFlow " + trackedObject.getName());
        }

        documentation.setStatus(IflowDocumentationStatus.COMPLETED);
        documentation.setDocumentationText(documentationText);
        documentation.setModelName(openAIClient.getModel());
        documentation.setErrorGenerationMsg(null);
        save(documentation, existing == null);
        log.debug("#generateAndStoreDocumentation stored documentationId={} trackedObjectId={}", documentation.getId(), trackedObjectId);

        if (request.computeEmbedding() && agent.getDeserializedAdditionalData().isEnableIFlowDocumentationEmbedding()) {
            try {
                iflowDocumentationEmbeddingService.computeAndStoreEmbedding(documentation, organizationId, batchMode);
            } catch (Exception exception) {
                // The documentation stays stored; the embedding is picked up by the next sync.
                log.warn("#generateAndStoreDocumentation embedding failed documentationId={}: {}",
                    documentation.getId(), exception.getMessage());
            }
        }
    }

    /**
     * Up to date means COMPLETED, with text, for the content the iFlow has now.
     */
    private static boolean isUpToDate(IflowDocumentation existing, TrackedObject trackedObject) {
        return existing != null
            && existing.getStatus() == IflowDocumentationStatus.COMPLETED
            && StringUtils.isNotBlank(existing.getDocumentationText())
            && Objects.equals(existing.getPayloadId(), trackedObject.getPayloadId());
    }

    private static IflowDocumentation newDocumentation(TrackedObject trackedObject, String organizationId, Date now) {
        IflowDocumentation documentation = new IflowDocumentation();
        documentation.setTrackedObjectId(trackedObject.getId());
        documentation.setAgentId(trackedObject.getAgentId());
        documentation.setOrganizationId(organizationId);
        documentation.setCreatedAt(now);
        return documentation;
    }

    private void save(IflowDocumentation documentation, boolean isNew) {
        if (isNew) {
            iflowDocumentationDao.insert(documentation);
        } else {
            iflowDocumentationDao.update(documentation);
        }
    }

    /**
     * Number of documentation records per status of one agent.
     */
    public record DocumentationStats(int total, int pending, int inBatch, int completed, int failed) {
    }
}
