/*
 * Deletes old iFlow content batches for every active organization, together with their remote
 * OpenAI files. For each CPI agent with documentation enabled, it selects COMPLETED batches older
 * than one day and PARTIAL_COMPLETED or FAILED batches older than fourteen days. Database rows are
 * deleted only for batches whose three remote files were all removed. Failures are contained per
 * batch during remote deletion and per organization in the outer loop.
 */
package com.garravan.irt.ai.application.batch.service;

import com.garravan.irt.ai.infrastructure.openai.OpenAIClient;
import com.garravan.irt.ai.infrastructure.openai.PropertyBasedOpenAIClientProvider;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatch;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatchStatus;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IflowContentBatchDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class IflowContentBatchCleanupService {

    private final IflowContentBatchDao iflowContentBatchDao;
    private final OrganizationDao organizationDao;
    private final AgentDao agentDao;
    private final PropertyBasedOpenAIClientProvider openAIClientProvider;

    public void deleteCompletedBatchesOlderThanOneDay() {
        // Both cutoffs are relative to run time; run at noon, COMPLETED batches before noon of the
        // previous day and stale batches before noon fourteen days back qualify.
        Instant completedDeletionThresholdInstant = Instant.now().minus(1, ChronoUnit.DAYS);
        Date completedDeletionThresholdDate = Date.from(completedDeletionThresholdInstant);
        Instant staleBatchDeletionThresholdInstant = Instant.now().minus(14, ChronoUnit.DAYS);
        Date staleBatchDeletionThresholdDate = Date.from(staleBatchDeletionThresholdInstant);

        log.debug(
                "Starting cleanup of COMPLETED batches older than {} and PARTIAL_COMPLETED/FAILED batches older than {}",
                completedDeletionThresholdDate,
                staleBatchDeletionThresholdDate
        );

        List<String> organizationIds = organizationDao.getActiveOrganizationIds();
        // Each organization has its own try, so one failing organization does not stop the others,
        // though an error skips that organization's remaining agents.
        for (String organizationId : organizationIds) {
            try {
                log.debug("#deleteCompletedBatchesOlderThanOneDay organizationId={}", organizationId);

                AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
                // Only CPI agents are searched, so batches of other platforms are never cleaned
                // here.
                agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.CPI));
                List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria);

                for (Agent agent : agents) {
                    // Agents with documentation disabled are skipped, and their batches stay in
                    // place.
                    if (!agent.getDeserializedAdditionalData().isEnableIFlowDocumentation()) {
                        continue;
                    }

                    String agentId = agent.getId();
                    List<IflowContentBatch> completedBatches = iflowContentBatchDao.findCompletedBatchesOlderThan(
                            completedDeletionThresholdDate,
                            IflowContentBatchStatus.COMPLETED,
                            agentId,
                            organizationId
                    );
                    // The count is what the DAO reports as deleted, which can be fewer than the
                    // batches found when remote deletion fails.
                    int deletedCompletedRows = reclaimRemoteFilesAndDelete(completedBatches, agentId, organizationId);
                    if (deletedCompletedRows > 0) {
                        log.info(
                                "Deleted {} COMPLETED batches older than {} for organizationId={}, agentId={}",
                                deletedCompletedRows,
                                completedDeletionThresholdDate,
                                organizationId,
                                agentId
                        );
                    }

                    List<IflowContentBatch> staleBatches = iflowContentBatchDao.findBatchesOlderThanByStatuses(
                            staleBatchDeletionThresholdDate,
                            Arrays.asList(
                                    IflowContentBatchStatus.PARTIAL_COMPLETED,
                                    IflowContentBatchStatus.FAILED
                            ),
                            agentId,
                            organizationId
                    );
                    int deletedStaleRows = reclaimRemoteFilesAndDelete(staleBatches, agentId, organizationId);
                    if (deletedStaleRows > 0) {
                        log.info(
                                "Deleted {} stale batches (PARTIAL_COMPLETED/FAILED) older than {} for organizationId={}, agentId={}",
                                deletedStaleRows,
                                staleBatchDeletionThresholdDate,
                                organizationId,
                                agentId
                        );
                    }
                }
            } catch (Exception exception) {
                log.error("Failed to cleanup batches for organizationId={}: {}", organizationId, exception.getMessage(), exception);
            }
        }
    }

    // Only batches whose remote files were all deleted are removed from the database
    private int reclaimRemoteFilesAndDelete(
            List<IflowContentBatch> batches,
            String agentId,
            String organizationId
    ) {
        // An empty list returns early, so no client is created and no delete query is issued.
        if (batches.isEmpty()) {
            return 0;
        }
        List<String> reclaimedBatchIds = new ArrayList<>();
        for (IflowContentBatch batch : batches) {
            // A batch with any file left undeleted stays in the database and is selected again on
            // a later run; e.g. 3 batches with 1 failing send 2 ids to deleteByIds.
            if (deleteRemoteFiles(batch, organizationId)) {
                reclaimedBatchIds.add(batch.getId());
            }
        }
        if (reclaimedBatchIds.isEmpty()) {
            return 0;
        }
        return iflowContentBatchDao.deleteByIds(reclaimedBatchIds, agentId, organizationId);
    }

    /**
     * Picks the client by organization and batch type, and returns true only if all three
     * deleteFile calls return true; any exception counts as false.
     */
    private boolean deleteRemoteFiles(IflowContentBatch batch, String organizationId) {
        try {
            OpenAIClient openAIClient = openAIClientProvider.getClient(
                    organizationId,
                    batch.getBatchType()
            );

            // All three deletions are attempted even if an earlier one returns false, since the
            // results are combined only afterwards.
            boolean inputDeleted = openAIClient.deleteFile(batch.getOpenaiInputFileId());
            boolean outputDeleted = openAIClient.deleteFile(batch.getOpenaiOutputFileId());
            boolean errorFileDeleted = openAIClient.deleteFile(batch.getOpenaiErrorFileId());
            return inputDeleted && outputDeleted && errorFileDeleted;
        } catch (Exception exception) {
            // Only the exception message is logged here, without a stack trace.
            log.warn(
                    "#deleteRemoteFiles failed for batchId={} organizationId={}: {}",
                    batch.getId(),
                    organizationId,
                    exception.getMessage()
            );
            return false;
        }
    }
}
