package com.garravan.irt.ai.application.batch.service;

import com.garravan.irt.ai.application.batch.BatchFinalizeContext;
import com.garravan.irt.ai.application.batch.BatchPersistenceService;
import com.garravan.irt.ai.infrastructure.openai.OpenAIClient;
import com.garravan.irt.ai.infrastructure.openai.PropertyBasedOpenAIClientProvider;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.iflowcontentbatch.BatchType;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatch;
import com.garravan.irt.common.progress.ProcessLock;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IflowContentBatchDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

import tools.jackson.databind.JsonNode;

/**
 * Polls pending batches on OpenAI for the active organizations and their CPI agents, then finalizes
 * the completed ones and marks the failed ones.
 * It manages all the BatchType
 *
 * The batch type specific logic lives in the concrete batch services.
 * The BatchPersistenceService is the interface which abstracts each implementation.
 */
@Slf4j
@Service
public class IflowContentBatchPollService {

    // 12h; after that an unreachable batch is considered to be no longer on openai
    private static final long BATCH_EXPIRY_MILLIS = 12 * 60 * 60 * 1000L;

    private final Map<BatchType, BatchPersistenceService> batchPersistenceServices;
    private final OrganizationDao organizationDao;
    private final AgentDao agentDao;
    private final PropertyBasedOpenAIClientProvider openAIClientProvider;
    private final IflowContentBatchDao iflowContentBatchDao;
    private final IflowContentBatchFinalizer iflowContentBatchFinalizer;

    public IflowContentBatchPollService(
            List<BatchPersistenceService> batchPersistenceServices,
            OrganizationDao organizationDao,
            AgentDao agentDao,
            PropertyBasedOpenAIClientProvider openAIClientProvider,
            IflowContentBatchDao iflowContentBatchDao,
            IflowContentBatchFinalizer iflowContentBatchFinalizer
    ) {
        // Collectors.toMap throws IllegalStateException on a duplicate key. Two services that
        // report the same BatchType therefore stop this bean from being constructed, rather than
        // one of them silently winning.
        this.batchPersistenceServices = batchPersistenceServices.stream().collect(Collectors.toMap(
                BatchPersistenceService::getSupportedBatchType,
                Function.identity()
        ));
        this.organizationDao = organizationDao;
        this.agentDao = agentDao;
        this.openAIClientProvider = openAIClientProvider;
        this.iflowContentBatchDao = iflowContentBatchDao;
        this.iflowContentBatchFinalizer = iflowContentBatchFinalizer;
    }

    public void pollIflowContentBatches() {
        log.debug("#pollIflowContentBatches");

        List<String> organizationIds = organizationDao.getActiveOrganizationIds();

        for (String organizationId : organizationIds) {
            try {
                log.debug("#pollIflowContentBatches organizationId={}", organizationId);

                AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
                agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.CPI));
                List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria);
                for (Agent agent : agents) {
                    // The lock is per organization and agent, so only one poll handles a given
                    // agent's batches at a time. The finally releases it even when polling throws.
                    String lockKey = "iflow_batch_content_" + organizationId + "_" + agent.getId();
                    ProcessLock.lock(lockKey);
                    try {
                        pollBatchesForAgent(agent, organizationId);
                    } catch (Exception e) {
                        log.error(
                                "#pollIflowContentBatches permanentError organizationId={} agentId={}",
                                organizationId,
                                agent.getId(),
                                e
                        );
                    } finally {
                        ProcessLock.unlock(lockKey);
                    }
                }
            } catch (Exception e) {
                // This catches failures in the agent search, so one organization's error does not
                // stop polling of the remaining organizations.
                log.error("#pollIflowDocumentationBatches failedForOrganization organizationId={}", organizationId, e);
            }
        }
    }

    private void pollBatchesForAgent(Agent agent, String organizationId) {
        log.debug("#pollBatchesForAgent organizationId={} agentId={}", organizationId, agent.getId());

        List<IflowContentBatch> activeBatches = iflowContentBatchDao.findActiveBatchesForAgent(agent.getId(), organizationId);
        // This avoids any OpenAI calls for agents with nothing pending.
        if (activeBatches.isEmpty()) {
            log.debug("#noActiveBatches organizationId={} agentId={}", organizationId, agent.getId());
            return;
        }

        for (IflowContentBatch iflowContentBatch : activeBatches) {
            // Resolved outside the try, so a batch whose type has no registered service throws
            // IllegalStateException out of this loop. The remaining batches of this agent are
            // skipped, and the exception is logged by the caller's per-agent catch.
            BatchPersistenceService batchPersistenceService = resolveBatchPersistenceService(iflowContentBatch.getBatchType());

            try {

                JsonNode statusNode = openAIClientProvider.getClient(organizationId, iflowContentBatch.getBatchType()).getBatchJobStatus(iflowContentBatch.getOpenaiBatchId());
                String status = statusNode.path("status").asString();

                // Status comparisons here ignore case. The in-progress checks further below use
                // exact, case-sensitive matching.
                if ("completed".equalsIgnoreCase(status)) {
                    handleCompletedBatch(iflowContentBatch, statusNode, agent, organizationId);
                } else if ("failed".equalsIgnoreCase(status) || "cancelled".equalsIgnoreCase(status) || "expired".equalsIgnoreCase(status)) {
                    handleBatchFailure(iflowContentBatch, statusNode, status, batchPersistenceService);
                } else {
                    log.debug(
                            "#batchPending internalBatchId={} openAiBatch={} openAiStatus={} rawStatusNode={}",
                            iflowContentBatch.getId(),
                            iflowContentBatch.getOpenaiBatchId(),
                            status,
                            statusNode
                    );
                }
            } catch (ApplicationException e) {
                // A retryable error leaves the batch untouched, so it stays active and is polled
                // again on the next run. A non-retryable error marks it failed, so it is not
                // picked up again.
                boolean retryable = e.isRetryable();

                if (retryable) {
                    log.warn(
                            "#pollBatch retryableError internalBatchId={} organizationId={} agentId={} message={}",
                            iflowContentBatch.getId(),
                            organizationId,
                            agent.getId(),
                            e.getMessage(),
                            e
                    );
                } else {
                    batchPersistenceService.markBatchAndRecordsAsFailed(iflowContentBatch, ExceptionUtils.getRootCauseMessage(e));
                    log.error(
                            "#pollBatch not recoverable error internalBatchId={} organizationId={} agentId={}",
                            iflowContentBatch.getId(),
                            organizationId,
                            agent.getId(),
                            e
                    );
                }
            } catch (Exception e) {
                // Any other exception also marks the batch failed. This includes a failure inside
                // handleCompletedBatch after the output was downloaded, and a JsonNode without
                // "status". In both cases the status string ends up matching no branch, or the
                // finalizer throws.
                batchPersistenceService.markBatchAndRecordsAsFailed(iflowContentBatch, ExceptionUtils.getRootCauseMessage(e));
                log.error(
                        "#pollBatch unexpectedError internalBatchId={} organizationId={} agentId={}",
                        iflowContentBatch.getId(),
                        organizationId,
                        agent.getId(),
                        e
                );
            }
        }
    }

    /**
     * Handles failed, cancelled or expired batch: marks the batch and its records as failed with the reason.
     */
    private void handleBatchFailure(
            IflowContentBatch iflowContentBatch,
            JsonNode statusNode,
            String status,
            BatchPersistenceService batchPersistenceService
    ) {
        log.debug(
                "#handleBatchFailure internalBatchId={} openAiBatchId={} status={}",
                iflowContentBatch.getId(),
                iflowContentBatch.getOpenaiBatchId(),
                status
        );
        // asString(null) yields null when the field is absent. This keeps a previously stored
        // error file id from being overwritten with a blank value.
        String errorFileId = statusNode.path("error_file_id").asString(null);
        if (StringUtils.isNotBlank(errorFileId)) {
            iflowContentBatch.setOpenaiErrorFileId(errorFileId);
        }

        // Collect a precise failure reason from the OpenAI errors block when available
        JsonNode errorsNode = statusNode.get("errors");
        JsonNode firstErrorNode = null;
        // Only the first entry of errors.data is used. A missing, non-object or empty errors block
        // leaves errorCode and errorMessage null, and the generic message below is used instead.
        if (errorsNode != null && errorsNode.isObject()) {
            JsonNode dataNode = errorsNode.get("data");
            if (dataNode != null && dataNode.isArray() && !dataNode.isEmpty()) {
                firstErrorNode = dataNode.get(0);
            }
        }
        String errorCode = null;
        String errorMessage = null;
        if (firstErrorNode != null) {
            errorCode = firstErrorNode.path("code").asString();
            errorMessage = firstErrorNode.path("message").asString();
        }

        // equalsIgnoreCase on a null errorCode returns false, so a batch without error details
        // falls through to the generic branch.
        if ("token_limit_exceeded".equalsIgnoreCase(errorCode)) {
            log.error(
                    "#tokenLimitExceeded marking batch entries as failed internalBatchId={} openAiBatchId={} errorMessage={} statusNode={}",
                    iflowContentBatch.getId(),
                    iflowContentBatch.getOpenaiBatchId(),
                    errorMessage,
                    statusNode
            );

            String tokenLimitFailureMessage = "Batch failed: token_limit_exceeded";
            if (StringUtils.isNotBlank(errorMessage)) {
                tokenLimitFailureMessage = tokenLimitFailureMessage + " — " + errorMessage;
            }

            batchPersistenceService.markBatchAndRecordsAsFailed(iflowContentBatch, tokenLimitFailureMessage);

        } else {

            // Example: message "x" with status "failed" gives "message=x | status=failed". With no
            // message it gives "Batch ended with status: failed".
            StringBuilder failureMessageBuilder = new StringBuilder();
            if (StringUtils.isNotBlank(errorMessage)) {
                failureMessageBuilder.append("message=").append(errorMessage);
            }
            if (failureMessageBuilder.isEmpty()) {
                failureMessageBuilder.append("Batch ended with status: ").append(status);
            } else {
                failureMessageBuilder.append(" | status=").append(status);
            }
            String failureMessage = failureMessageBuilder.toString();

            batchPersistenceService.markBatchAndRecordsAsFailed(iflowContentBatch, failureMessage);

            log.error(
                    "#batchFailed internalBatchId={} openAiBatchId={} status={} failureMessage={}",
                    iflowContentBatch.getId(),
                    iflowContentBatch.getOpenaiBatchId(),
                    status,
                    failureMessage
            );
        }
    }

    /**
     * Handles completed batch: downloads output, processes results.
     */
    private void handleCompletedBatch(IflowContentBatch iflowContentBatch,
                                      JsonNode statusNode,
                                      Agent agent,
                                      String organizationId) {
        // path() returns a missing node instead of null, so an absent output_file_id reaches the
        // blank check rather than throwing a NullPointerException.
        String outputFileId = statusNode.path("output_file_id").asString();

        if (StringUtils.isBlank(outputFileId)) {
            // A completed batch with no output_file_id ends up in the ApplicationException catch
            // of pollBatchesForAgent. Whether it is retried or marked failed depends on
            // isRetryable() of this exception.
            throw new ApplicationException(String.format("couldn't retrieve output_file_id of %s", iflowContentBatch));
        }

        // This is the same client lookup as in the status call. The output is downloaded with the
        // client resolved for this batch's type.
        OpenAIClient openAIClient = openAIClientProvider.getClient(organizationId, iflowContentBatch.getBatchType());

        Path jsonlFilePath = openAIClient.downloadBatchOutputToFile(outputFileId);


        BatchFinalizeContext batchFinalizeContext = new BatchFinalizeContext(
                iflowContentBatch,
                jsonlFilePath,
                outputFileId,
                openAIClient.getModel(),
                iflowContentBatch.getBatchType(),
                agent.getId(),
                organizationId
        );

        // The finalizer receives the downloaded file path and the model of the client that fetched
        // it. Any exception it throws is handled per batch by the caller.
        iflowContentBatchFinalizer.finalizeBatchOutput(
                batchFinalizeContext
        );

        log.debug("#batchCompleted internalBatchId={} organizationId={} agentId={}",
                iflowContentBatch.getId(), organizationId, agent.getId()
        );
    }


    /**
     * Checks whether the given agent has any in-progress (validating, in_progress or finalizing)
     * batches on OpenAI that match the given batch type. Batches completed/failed/cancelled/expired are excluded.
     * Batches more than 12 hours old that are not reachable on OpenAI are considered expired and ignored.
     *
     * @param agentId Agent id
     * @param organizationId Organization id
     * @param batchType batch type
     * @return true if the agent has at least one in-progress batch on OpenAI of the given type
     */
    public boolean hasInProgressBatchesOnOpenAI(String agentId, String organizationId, BatchType batchType) {
        log.debug("#hasInProgressBatchesOnOpenAI agentId={} organizationId={} batchType={}", agentId, organizationId, batchType);

        List<IflowContentBatch> activeBatches = iflowContentBatchDao.findActiveBatchesForAgentByType(agentId, organizationId, batchType);

        // An empty or null list yields false without calling OpenAI.
        return checkActiveBatchesOnOpenAI(activeBatches, organizationId);
    }

    /**
     * Determines whether any of the given active batches is in progress on OpenAI.
     * Batches not reachable on OpenAI and older than 12 hours are ignored (considered expired).
     * An unreachable batch younger than 12 hours fails fast by returning false immediately.
     */
    private boolean checkActiveBatchesOnOpenAI(List<IflowContentBatch> activeBatches, String organizationId) {
        if (CollectionUtils.isEmpty(activeBatches)) {
            return false;
        }
        // The result depends on order. An unreachable batch younger than 12h returns false before
        // later batches are checked, even if one of those is in progress. Only unreachable batches
        // older than 12h are skipped.
        for (IflowContentBatch activeBatch : activeBatches) {
            try {
                OpenAIClient openAIClient = openAIClientProvider.getClient(organizationId, activeBatch.getBatchType());
                JsonNode batchStatus = openAIClient.getBatchJobStatus(activeBatch.getOpenaiBatchId());
                String status = batchStatus.path("status").asString();

                // If at least one batch is in progress - return true immediately
                if ("validating".equals(status) || "in_progress".equals(status) || "finalizing".equals(status)) {
                    return true;
                }
            } catch (Exception e) {
                // Couldn't check the batch on OpenAI
                if (!handleFailedBatchCheck(activeBatch, e)) {
                    // Fail fast - return false immediately
                    return false;
                }
                // Continue checking other batches
            }
        }
        return false;
    }

    /**
     * Counts how many of the active batches of the given type for the agent are currently in progress
     * on OpenAI (validating, in_progress or finalizing). Batches at any other state (completed/failed/
     * cancelled/expired) are not counted.
     *
     * Batches that can't be checked on OpenAI are not counted.
     *
     * @param agentId agent id
     * @param organizationId organization id
     * @param batchType batch type
     * @return the number of active batches that are currently running on OpenAI
     */
    public int countInProgressBatchesOnOpenAI(String agentId, String organizationId, BatchType batchType) {
        log.debug("#countInProgressBatchesOnOpenAI agentId={} organizationId={} batchType={}", agentId, organizationId, batchType);

        List<IflowContentBatch> activeBatches = iflowContentBatchDao.findActiveBatchesForAgentByType(agentId, organizationId, batchType);

        // Unlike hasInProgressBatchesOnOpenAI, an unreachable batch never stops the loop here. It
        // is only left out of the count, whatever its age.
        return countActiveBatchesInProgressOnOpenAI(activeBatches, organizationId);
    }

    /**
     * Counts the given DB active batches that are still running on OpenAI. Batches that
     * can't be reached on OpenAI are not counted.
     */
    private int countActiveBatchesInProgressOnOpenAI(List<IflowContentBatch> activeBatches, String organizationId) {
        if (CollectionUtils.isEmpty(activeBatches)) {
            return 0;
        }
        int inProgressCount = 0;
        for (IflowContentBatch activeBatch : activeBatches) {
            try {
                OpenAIClient openAIClient = openAIClientProvider.getClient(organizationId, activeBatch.getBatchType());
                JsonNode batchStatus = openAIClient.getBatchJobStatus(activeBatch.getOpenaiBatchId());
                String status = batchStatus.path("status").asString();

                if ("validating".equals(status) || "in_progress".equals(status) || "finalizing".equals(status)) {
                    inProgressCount++;
                }
            } catch (Exception e) {
                // Couldn't reach OpenAI for this batch, it is logged and not counted.
                log.warn("#countInProgressBatchesOnOpenAI couldn't check batch {} on OpenAI, not counting it as in-progress", activeBatch.getOpenaiBatchId(), e);
            }
        }
        return inProgressCount;
    }

    /**
     * Handles a failed batch check/retrieval from OpenAI.
     * Returns true if the batch is older than the 12h expiry window and is treated as expired.
     */
    private boolean handleFailedBatchCheck(IflowContentBatch activeBatch, Exception e) {
        // A batch with no createdAt is never treated as expired. Its failed check therefore always
        // makes the caller return false.
        boolean expired = activeBatch.getCreatedAt() != null
                && (System.currentTimeMillis() - activeBatch.getCreatedAt().getTime()) > BATCH_EXPIRY_MILLIS;
        if (expired) {
            log.warn("#handleFailedBatchCheck batch {} is older than 12h and unreachable, treating as expired", activeBatch.getOpenaiBatchId(), e);
        } else {
            log.warn("#handleFailedBatchCheck failed to check batch {} on OpenAI", activeBatch.getOpenaiBatchId(), e);
        }
        return expired;
    }

    private BatchPersistenceService resolveBatchPersistenceService(BatchType batchType) {
        // The map is keyed by getSupportedBatchType. A type that no service reports, or a null
        // type, gives null here.
        BatchPersistenceService service = batchPersistenceServices.get(batchType);
        if (service == null) {
            throw new IllegalStateException("Unsupported batch type: " + batchType);
        }
        return service;
    }
}
