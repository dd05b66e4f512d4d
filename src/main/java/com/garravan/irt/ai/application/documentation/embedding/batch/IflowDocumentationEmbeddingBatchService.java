/*
 * Schedules OpenAI embedding batch jobs for iFlow documentation. For each active organization it
 * walks the CPI agents whose additional data enables documentation, embedding and the embedding
 * scheduler, and submits at most one batch per agent per run while holding a per-agent process
 * lock. A batch holds up to 200 documentation records without embeddings, serialized to JSONL with
 * the resolved client's model, uploaded, submitted as an embeddings batch job and then saved with
 * its entries linked. Failures are logged per organization and per agent, so one failure does not
 * stop the rest of the loop.
 */
package com.garravan.irt.ai.application.documentation.embedding.batch;

import com.garravan.irt.ai.application.batch.service.IflowContentBatchPollService;
import com.garravan.irt.ai.infrastructure.documentation.IflowDocumentationEmbeddingBatchJsonlGenerator;
import com.garravan.irt.ai.infrastructure.openai.OpenAIClient;
import com.garravan.irt.ai.infrastructure.openai.PropertyBasedOpenAIClientProvider;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.iflowcontentbatch.BatchType;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatch;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.common.progress.ProcessLock;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IflowDocumentationEmbeddingDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;

import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class IflowDocumentationEmbeddingBatchService {

    /**
     * Caps how many pending records one batch can take; an agent with 500 pending records is
     * covered over three runs (200, 200, 100).
     */
    private static final int BATCH_FETCH_LIMIT = 200;

    /**
     * Per-agent cap on open embedding batches; with the default of 2, an agent that already has 2
     * in progress gets no new batch this run.
     */
    @Value("${garravan.ai.embedding.max-concurrent-batches:2}")
    private int maxConcurrentEmbeddingBatches;

    private final IflowDocumentationEmbeddingDao embeddingDao;
    private final PropertyBasedOpenAIClientProvider openAIClientProvider;
    private final IflowDocumentationEmbeddingBatchPersistenceService embeddingBatchPersistenceService;
    private final OrganizationDao organizationDao;
    private final AgentDao agentDao;
    private final IflowContentBatchPollService iflowContentBatchPollService;

    /**
     * Built by the service itself instead of being injected; it turns the pending records plus the
     * model name into the JSONL upload body.
     */
    private final IflowDocumentationEmbeddingBatchJsonlGenerator jsonlGenerator = new IflowDocumentationEmbeddingBatchJsonlGenerator();

    /**
     * Creates embedding batches for all active organizations; a failure
     * for one organization does not stop the others.
     */
    public void createEmbeddingBatches() {
        log.debug("#createEmbeddingBatches");
        List<String> activeOrganizationIds = organizationDao.getActiveOrganizationIds();
        for (String organizationId : activeOrganizationIds) {
            try {
                // Catching here lets the remaining organizations run even when one throws,
                // including the retryable errors rethrown from the per-agent step.
                createEmbeddingBatchesForOrganization(organizationId);
            } catch (Exception e) {
                log.error("#createEmbeddingBatches failedForOrganization organizationId={}", organizationId, e);
            }
        }
    }

    public void createEmbeddingBatchesForOrganization(String organizationId) {
        log.debug("#createEmbeddingBatchesForOrganization organizationId={}", organizationId);
        AgentSearchCriteria criteria = new AgentSearchCriteria(organizationId);
        // Only CPI agents are considered; agents on other platforms never get embedding batches
        // from here.
        criteria.setPlatforms(Collections.singletonList(Platform.CPI));
        List<Agent> agents = agentDao.searchByCriteria(criteria);

        for (Agent agent : agents) {
            Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
            // All three flags must be on; if any one is off, the agent is skipped before its lock
            // is taken.
            if (!additionalData.isEnableIFlowDocumentation()
                    || !additionalData.isEnableIFlowDocumentationEmbedding()
                    || !additionalData.isEnableIFlowDocumentationEmbeddingScheduler()) {
                continue;
            }

            String agentId = agent.getId();
            // Shared per-agent lock key for iFlow content batch creation
            String lockKey = "iflow_batch_content_" + organizationId + "_" + agentId;
            ProcessLock.lock(lockKey);
            try {
                createEmbeddingBatchForAgent(agentId, organizationId);
            } catch (Exception e) {
                log.error("#createEmbeddingBatchesForOrganization failed agentId={} organizationId={}", agentId, organizationId, e);
            } finally {
                // Unlocking in finally releases the lock even when batch creation throws, so later
                // runs are not blocked.
                ProcessLock.unlock(lockKey);
            }
        }
    }

    private void createEmbeddingBatchForAgent(String agentId, String organizationId) {
        if (!embeddingDao.isEmbeddingAvailable()) {
            log.debug("#createEmbeddingBatchForAgent skipping agentId={} organizationId={} - embeddings not available",
                    agentId, organizationId);
            return;
        }

        // The count is per agent and per batch type, so in-progress batches of other types do not
        // use up this cap.
        int inProgressBatches = iflowContentBatchPollService.countInProgressBatchesOnOpenAI(agentId, organizationId, BatchType.DOCUMENTATION_EMBEDDING);
        if (inProgressBatches >= maxConcurrentEmbeddingBatches) {
            log.debug("#createEmbeddingBatchForAgent skipping agentId={} organizationId={} - OpenAI has {} in-progress embedding batches (max {})",
                    agentId, organizationId, inProgressBatches, maxConcurrentEmbeddingBatches);
            return;
        }

        List<IflowDocumentation> pendingDocs = embeddingDao.findDocumentationsWithoutEmbedding(BATCH_FETCH_LIMIT, agentId, organizationId);
        if (CollectionUtils.isEmpty(pendingDocs)) {
            return;
        }

        OpenAIClient embeddingClient = openAIClientProvider.getClient(organizationId, BatchType.DOCUMENTATION_EMBEDDING);
        // The same model name goes into the JSONL and into the saved entries, so both record the
        // model that actually produced the vectors.
        String embeddingModel = embeddingClient.getModel();

        byte[] jsonlBytes = jsonlGenerator.generateJsonlBytes(pendingDocs, embeddingModel);
        // An empty or null payload means nothing is uploaded and no batch record is created.
        if (jsonlBytes == null || jsonlBytes.length == 0) {
            return;
        }

        // Both start as null so the error log shows how far the call got: a failed upload leaves
        // both null, while a failed batch creation leaves only inputFileId set.
        String inputFileId = null;
        String batchApiId = null;
        try {
            inputFileId = embeddingClient.uploadBatchBytes(jsonlBytes);
            batchApiId = embeddingClient.createBatchJobEmbeddings(inputFileId);
            IflowContentBatch iflowContentBatch = IflowContentBatch.newIflowContentBatch(batchApiId, inputFileId, agentId, organizationId, BatchType.DOCUMENTATION_EMBEDDING);
            embeddingBatchPersistenceService.saveBatchAndLinkEntriesWithBatch(iflowContentBatch, pendingDocs, embeddingModel);
            log.debug("#createEmbeddingBatchForAgent created batch agentId={} organizationId={} entriesCount={} batchApiId={}",
                    agentId, organizationId, pendingDocs.size(), batchApiId);
        } catch (ApplicationException ex) {
            if (ex.isRetryable()) {
                // Retryable errors propagate to the organization loop, which logs them, and the
                // pending records are not marked failed.
                throw ex;
            }
            String message = ExceptionUtils.getRootCauseMessage(ex);
            // A non-retryable error marks every record of this attempted batch as failed, with the
            // root-cause message.
            embeddingBatchPersistenceService.markEntriesAsFailed(pendingDocs, agentId, organizationId, message);
            log.error("#createEmbeddingBatchForAgent nonRetryableError agentId={} organizationId={} batchApiId={} inputFileId={} errorMsg={}",
                    agentId, organizationId, batchApiId, inputFileId, ex.getMessage(), ex);
        } catch (Exception ex) {
            String message = ExceptionUtils.getRootCauseMessage(ex);
            // Any other exception is handled like a non-retryable one: every pending record is
            // marked failed with the root-cause message.
            embeddingBatchPersistenceService.markEntriesAsFailed(pendingDocs, agentId, organizationId, message);
            log.error("#createEmbeddingBatchForAgent internalError agentId={} organizationId={} batchApiId={} inputFileId={} rootCauseMsg={}",
                    agentId, organizationId, batchApiId, inputFileId, message, ex);
        }
    }
}
