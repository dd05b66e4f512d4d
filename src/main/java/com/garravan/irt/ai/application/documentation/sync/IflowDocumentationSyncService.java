/*
 * Runs one sync for the agent named in a shared progress context. It checks the agent's feature
 * flags, then optionally regenerates documentation for everything the data loader reports as
 * missing, failed or pending, then optionally computes embeddings for documentations that lack
 * one. The embedding list is loaded only after the generation phase ends. Both loops work one item
 * at a time, check the context's cancel flag before each item, and count and log a per-item
 * failure instead of stopping. Counts go back into the context, and every return path and the
 * catch block in execute finish the context.
 */
package com.garravan.irt.ai.application.documentation.sync;

import com.garravan.irt.ai.application.documentation.IflowDocumentationService;
import com.garravan.irt.ai.application.documentation.embedding.IflowDocumentationEmbeddingService;
import com.garravan.irt.ai.domain.documentation.exception.DocumentationUpToDateException;
import com.garravan.irt.ai.infrastructure.documentation.dto.GenerateDocumentationRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.dao.service.AgentSearchService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Orchestrates the two-phase iFlow documentation synchronization process:
 * <ol>
 *   <li><b>Documentation generation</b> — generates documentation for tracked objects that do not
 *       have one yet, and regenerates failed/pending ones.</li>
 *   <li><b>Embedding computation</b> — computes embeddings for documentations that lack
 *       them. Requires PostgreSQL with the pgvector extension.</li>
 * </ol>
 * <p>
 * The sync supports three modes: {@code DOCUMENTATION_ONLY}, {@code EMBEDDINGS_ONLY}, and {@code BOTH}.
 * Progress is reported through {@link IflowDocumentationSyncProcessContext} and the process can be
 * stopped cooperatively between items.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IflowDocumentationSyncService {

    /**
     * Pause taken only after a successful generation; skipped or failed items go straight on to
     * the next request.
     */
    private static final long DELAY_BETWEEN_FORCE_REQUESTS_MILLISECONDS = 1000;

    private final IflowDocumentationSyncDataLoader iflowDocumentationSyncDataLoader;
    private final IflowDocumentationService iflowDocumentationService;
    private final IflowDocumentationEmbeddingService iflowDocumentationEmbeddingService;
    private final AgentSearchService agentSearchService;

    /**
     * Runs the two-phase sync for the agent represented by the context.
     * Documentation generation runs first; embedding computation runs second (unless the sync was cancelled).
     *
     * @param iflowDocumentationSyncProcessContext shared state with organization, agent, sync mode, and cancel flag
     */
    public void execute(IflowDocumentationSyncProcessContext iflowDocumentationSyncProcessContext) {
        String organizationId = iflowDocumentationSyncProcessContext.getOrganizationId();
        String agentId = iflowDocumentationSyncProcessContext.getAgentId();
        IflowDocumentationSyncMode syncMode = iflowDocumentationSyncProcessContext.getSyncMode();
        // Never changed in this method, so every generation and embedding call receives false.
        boolean batchMode = false;
        log.debug("#execute: organizationId={}, agentId={}, syncMode={}", organizationId, agentId, syncMode);
        try {
            // An exception from loading the agent or from either phase ends up in the catch below,
            // which sets an error message and finishes the context without the FINISHED stage or
            // the summary line.
            Agent agent = agentSearchService.getAgentByIdAndOrganizationId(agentId, organizationId);
            Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();

            // Check if IFlow Documentation is enabled for this agent
            if (!additionalData.isEnableIFlowDocumentation()) {
                log.debug("#execute: agentId={} skipping - IFlow Documentation is not enabled", agentId);
                iflowDocumentationSyncProcessContext.setErrorMessage("IFlow Documentation is not enabled for this agent. Please enable it in the agent settings first.");
                iflowDocumentationSyncProcessContext.finish();
                return;
            }

            // Any other mode value, including null, leaves both flags false, and execute then goes
            // straight to the summary with the counters the context already holds.
            boolean shouldGenerateDocs = syncMode == IflowDocumentationSyncMode.DOCUMENTATION_ONLY || syncMode == IflowDocumentationSyncMode.BOTH;
            boolean shouldComputeEmbeddings = syncMode == IflowDocumentationSyncMode.EMBEDDINGS_ONLY || syncMode == IflowDocumentationSyncMode.BOTH;

            log.debug("#execute: agentId={} shouldGenerateDocs={} shouldComputeEmbeddings={}", agentId, shouldGenerateDocs, shouldComputeEmbeddings);

            // Check if embedding is enabled for this agent when embedding phase is requested
            if (shouldComputeEmbeddings && !additionalData.isEnableIFlowDocumentationEmbedding()) {
                log.debug("#execute: agentId={} skipping - IFlow Documentation Embedding is not enabled", agentId);
                iflowDocumentationSyncProcessContext.setErrorMessage("IFlow Documentation Embedding is not enabled for this agent. Please enable it in the agent settings first.");
                iflowDocumentationSyncProcessContext.finish();
                return;
            }

            if (shouldGenerateDocs) {
                log.debug("#execute: agentId={} starting documentation generation", agentId);
                executeDocumentationGeneration(iflowDocumentationSyncProcessContext, agentId, organizationId, additionalData, batchMode);
                // A cancel during generation skips the embedding phase but still goes through
                // finishContext, so the summary reports the counts reached so far.
                if (iflowDocumentationSyncProcessContext.isCancelled()) {
                    log.debug("#execute: agentId={} cancelled after documentation generation", agentId);
                    finishContext(iflowDocumentationSyncProcessContext);
                    return;
                }
            }

            // There is no cancel check between the phases here; the embedding phase checks the
            // flag itself before loading work.
            if (shouldComputeEmbeddings) {
                log.debug("#execute: agentId={} starting embedding computation", agentId);
                executeEmbeddingComputation(iflowDocumentationSyncProcessContext, agentId, organizationId, additionalData, batchMode);
            }

            log.debug("#execute: agentId={} organizationId={} sync completed", agentId, organizationId);
            finishContext(iflowDocumentationSyncProcessContext);

        } catch (Exception exception) {
            log.error("#execute: failed for organizationId={}, agentId={}", organizationId, agentId, exception);
            iflowDocumentationSyncProcessContext.setErrorMessage("Sync failed: " + exception.getMessage());
            iflowDocumentationSyncProcessContext.finish();
        }
    }

    private void executeDocumentationGeneration(
        IflowDocumentationSyncProcessContext iflowDocumentationSyncProcessContext,
        String agentId,
        String organizationId,
        Agent.AdditionalData additionalData,
        boolean batchMode
    ) {
        // Stage is set before loading, so a progress reader sees this stage while the data loader
        // queries run.
        iflowDocumentationSyncProcessContext.setStage(IflowDocumentationSyncStage.FORCE_GENERATION_DOCUMENTATIONS);
        iflowDocumentationSyncProcessContext.logProgress("Generating missing and regenerating failed/pending documentations...");
        forceGenerateDocumentations(iflowDocumentationSyncProcessContext, agentId, organizationId, additionalData, batchMode);
    }

    private void executeEmbeddingComputation(
        IflowDocumentationSyncProcessContext iflowDocumentationSyncProcessContext,
        String agentId,
        String organizationId,
        Agent.AdditionalData additionalData,
        boolean batchMode
    ) {
        iflowDocumentationSyncProcessContext.setStage(IflowDocumentationSyncStage.CHECKING_EMBEDDING_AVAILABILITY);
        iflowDocumentationSyncProcessContext.logProgress("Checking embedding availability...");

        // An unavailable embedding store is not an error: the context gets an info message and
        // execute still finishes normally with the FINISHED summary.
        if (!iflowDocumentationEmbeddingService.isEmbeddingAvailable()) {
            iflowDocumentationSyncProcessContext.setEmbeddingAvailable(false);
            iflowDocumentationSyncProcessContext.setInfoMessage("Embedding sync skipped: requires PostgreSQL with pgvector extension.");
            iflowDocumentationSyncProcessContext.logProgress("Embeddings are not available. PostgreSQL with pgvector extension is required. Skipping embedding phase.");
            return;
        }

        iflowDocumentationSyncProcessContext.logProgress("Embedding support confirmed (PostgreSQL with pgvector).");

        // Cancellation is honoured between the availability check and loading the work list.
        if (iflowDocumentationSyncProcessContext.isCancelled()) {
            return;
        }

        iflowDocumentationSyncProcessContext.setStage(IflowDocumentationSyncStage.COMPUTING_MISSING_EMBEDDINGS);
        iflowDocumentationSyncProcessContext.logProgress("Computing missing and failed embeddings...");
        computeMissingEmbeddings(iflowDocumentationSyncProcessContext, agentId, organizationId, additionalData, batchMode);
    }

    private void forceGenerateDocumentations(
        IflowDocumentationSyncProcessContext iflowDocumentationSyncProcessContext,
        String agentId,
        String organizationId,
        Agent.AdditionalData additionalData,
        boolean batchMode
    ) {
        DocumentationSyncInput documentationSyncInput = iflowDocumentationSyncDataLoader.loadDocumentationSyncInput(agentId, organizationId, additionalData);

        List<TrackedObjectShortInfo> trackedObjectsWithoutDocs = documentationSyncInput.trackedObjectsWithoutDocs();
        List<IflowDocumentation> documentationsToRegenerate = documentationSyncInput.documentationsToRegenerate();

        long failedDocsCount = documentationsToRegenerate.stream()
            .filter(doc -> doc.getStatus() == IflowDocumentationStatus.FAILED)
            .count();
        long pendingDocsCount = documentationsToRegenerate.stream()
            .filter(doc -> doc.getStatus() == IflowDocumentationStatus.PENDING)
            .count();
        // Used as the denominator in the "n/total" progress messages; it equals the number of
        // requests built below, because each object and each documentation yields exactly one
        // request.
        int totalCount = trackedObjectsWithoutDocs.size() + documentationsToRegenerate.size();

        log.debug("#forceGenerateDocumentations agentId={} organizationId={} totalCount={} missing={} failed={} pending={}",
            agentId, organizationId, totalCount, trackedObjectsWithoutDocs.size(), failedDocsCount, pendingDocsCount);

        // Returns before the counters are written, so the context keeps whatever docsRegenerated
        // and failedCount values it already had.
        if (totalCount == 0) {
            log.debug("#forceGenerateDocumentations agentId={} nothing to process - skipping regeneration", agentId);
            iflowDocumentationSyncProcessContext.logProgress(
                "No missing, failed or pending documentations found. Skipping regeneration."
            );
            return;
        }

        iflowDocumentationSyncProcessContext.logProgress(
            "Found %d documentation(s) to process (%d missing, %d failed, %d pending).".formatted(
                totalCount, trackedObjectsWithoutDocs.size(), failedDocsCount, pendingDocsCount
            )
        );

        Map<String, String> trackedObjectIdToName = documentationSyncInput.trackedObjectIdToName();
        List<GenerateDocumentationRequest> generateDocumentationRequests = createGenerateDocumentationRequests(trackedObjectsWithoutDocs, documentationsToRegenerate, agentId);

        // Every attempted request ends up in exactly one of generated, skipped or failed, so
        // attempted equals their sum when the loop completes.
        int attemptedCount = 0;
        int generatedCount = 0;
        int skippedCount = 0;
        int failedCount = 0;

        for (GenerateDocumentationRequest generateDocumentationRequest : generateDocumentationRequests) {
            if (!iflowDocumentationSyncProcessContext.isCancelled()) {
                String trackedObjectId = generateDocumentationRequest.trackedObjectId();
                // Falls back to the raw id when no name was loaded, for example for a
                // documentation whose tracked object had no short info.
                String displayName = trackedObjectIdToName.getOrDefault(trackedObjectId, trackedObjectId);
                attemptedCount++;
                boolean generated = false;
                try {
                    iflowDocumentationService.generateAndStoreDocumentation(generateDocumentationRequest, organizationId, batchMode);
                    generatedCount++;
                    iflowDocumentationSyncProcessContext.logProgress(
                        "Generated documentation %d/%d (%s)".formatted(attemptedCount, totalCount, displayName)
                    );
                    generated = true;
                } catch (DocumentationUpToDateException exception) {
                    skippedCount++;
                    iflowDocumentationSyncProcessContext.logProgress(
                        "Skipped documentation %d/%d (up-to-date, %s)".formatted(attemptedCount, totalCount, displayName)
                    );
                } catch (Exception exception) {
                    // The failure is recorded and the loop moves on, so one bad item does not stop
                    // the remaining ones.
                    failedCount++;
                    iflowDocumentationSyncProcessContext.logProgress(
                        "Failed to generate documentation %d/%d (%s): %s".formatted(attemptedCount, totalCount, displayName, exception.getMessage())
                    );
                    log.warn("#forceGenerateDocumentations: failed for trackedObjectId={}, agentId={}: {}",
                        trackedObjectId, generateDocumentationRequest.agentId(), exception.getMessage()
                    );
                }
                // If this sleep is interrupted, the ApplicationException escapes the loop, the
                // counters below are never stored, and execute's catch reports the sync as failed.
                if (generated) {
                    sleepBetweenForceRequests();
                }
            } else {
                // The flag is read only before each item, so a request already in progress
                // completes before the loop stops; all remaining requests are left unattempted.
                iflowDocumentationSyncProcessContext.logProgress("Cancelled by user.");
                break;
            }
        }

        // docsRegenerated is overwritten, but failures are added to the existing count so that
        // both phases accumulate; for example, 2 failed documents and 3 failed embeddings give a
        // total of 5.
        iflowDocumentationSyncProcessContext.setDocsRegenerated(generatedCount);
        iflowDocumentationSyncProcessContext.setFailedCount(iflowDocumentationSyncProcessContext.getFailedCount() + failedCount);

        log.debug("#forceGenerateDocumentations agentId={} complete attempted={} generated={} skipped={} failed={}",
            agentId, attemptedCount, generatedCount, skippedCount, failedCount
        );

        iflowDocumentationSyncProcessContext.logProgress(
            "Documentation phase complete. Generated/regenerated: %d, Skipped (up-to-date): %d, Failed: %d".formatted(
                generatedCount, skippedCount, failedCount
            )
        );
    }

    /**
     * Orders requests as FAILED documentations first, then the other documentations to regenerate,
     * then tracked objects without documentation, keeping the loaded order within each group; for
     * example, documentations [P1, F1, P2] and objects [T1] give F1, P1, P2, T1.
     */
    private static List<GenerateDocumentationRequest> createGenerateDocumentationRequests(
        List<TrackedObjectShortInfo> trackedObjectsWithoutDocs,
        List<IflowDocumentation> documentationsToRegenerate,
        String agentId
    ) {
        int generateDocumentationRequestCount = documentationsToRegenerate.size() + trackedObjectsWithoutDocs.size();

        List<GenerateDocumentationRequest> failedGenerateDocumentationRequests = new ArrayList<>();
        List<GenerateDocumentationRequest> otherGenerateDocumentationRequests = new ArrayList<>();
        // Sized up front because the final list always holds one request per documentation and per
        // tracked object.
        List<GenerateDocumentationRequest> generateDocumentationRequests = new ArrayList<>(generateDocumentationRequestCount);

        for (IflowDocumentation iflowDocumentation : documentationsToRegenerate) {
            GenerateDocumentationRequest generateDocumentationRequest = createGenerateDocumentationRequest(iflowDocumentation);
            IflowDocumentationStatus iflowDocumentationStatus = iflowDocumentation.getStatus();
            if (iflowDocumentationStatus == IflowDocumentationStatus.FAILED) {
                failedGenerateDocumentationRequests.add(generateDocumentationRequest);
            } else {
                otherGenerateDocumentationRequests.add(generateDocumentationRequest);
            }
        }

        generateDocumentationRequests.addAll(failedGenerateDocumentationRequests);
        generateDocumentationRequests.addAll(otherGenerateDocumentationRequests);

        for (TrackedObjectShortInfo trackedObject : trackedObjectsWithoutDocs) {
            GenerateDocumentationRequest generateDocumentationRequest = createGenerateDocumentationRequest(trackedObject, agentId);
            generateDocumentationRequests.add(generateDocumentationRequest);
        }
        return generateDocumentationRequests;
    }

    /**
     * A regeneration request uses the agent id stored on the documentation itself, while requests
     * for new documentation use the agent id of the sync.
     */
    private static GenerateDocumentationRequest createGenerateDocumentationRequest(IflowDocumentation iflowDocumentation) {
        return new GenerateDocumentationRequest(
            iflowDocumentation.getTrackedObjectId(),
            iflowDocumentation.getAgentId(),
            false,
            false,
            false
        );
    }

    /**
     * Builds a request for a tracked object that has no documentation yet, using the sync's agent
     * id and the same three false flags as regeneration.
     */
    private static GenerateDocumentationRequest createGenerateDocumentationRequest(TrackedObjectShortInfo trackedObject, String agentId) {
        return new GenerateDocumentationRequest(
            trackedObject.getId(),
            agentId,
            false,
            false,
            false
        );
    }

    private void sleepBetweenForceRequests() {
        try {
            Thread.sleep(DELAY_BETWEEN_FORCE_REQUESTS_MILLISECONDS);
        } catch (InterruptedException interruptedException) {
            // Restores the interrupt flag before wrapping the exception, so code further up the
            // call stack can still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new ApplicationException(
                "Thread interrupted while waiting between force documentation generation requests",
                interruptedException
            );
        }
    }

    /**
     * Unlike generation, there is no up-to-date category here: every exception from the embedding
     * service counts as a failure and processing continues with the next documentation.
     */
    private void computeMissingEmbeddings(
        IflowDocumentationSyncProcessContext iflowDocumentationSyncProcessContext,
        String agentId,
        String organizationId,
        Agent.AdditionalData additionalData,
        boolean batchMode
    ) {
        // The loader has already applied scope filtering, so every returned documentation is
        // processed.
        List<IflowDocumentation> documentationsNeedingEmbedding = iflowDocumentationSyncDataLoader.loadDocumentationsNeedingEmbedding(agentId, organizationId, additionalData);

        if (documentationsNeedingEmbedding.isEmpty()) {
            iflowDocumentationSyncProcessContext.logProgress("No documentations need embedding. All embeddings are up to date.");
            return;
        }

        iflowDocumentationSyncProcessContext.logProgress(
            "Found %d documentation(s) needing embeddings.".formatted(documentationsNeedingEmbedding.size())
        );

        int attemptedCount = 0;
        int computedCount = 0;
        int failedCount = 0;
        int totalCount = documentationsNeedingEmbedding.size();

        for (IflowDocumentation iflowDocumentation : documentationsNeedingEmbedding) {
            if (!iflowDocumentationSyncProcessContext.isCancelled()) {
                attemptedCount++;
                try {
                    iflowDocumentationEmbeddingService.computeAndStoreEmbedding(iflowDocumentation, organizationId, batchMode);
                    computedCount++;
                    iflowDocumentationSyncProcessContext.logProgress(
                        "Computed embedding %d/%d".formatted(attemptedCount, totalCount)
                    );
                } catch (Exception exception) {
                    failedCount++;
                    iflowDocumentationSyncProcessContext.logProgress(
                        "Failed to compute embedding %d/%d: %s".formatted(attemptedCount, totalCount, exception.getMessage())
                    );
                    // Logged by documentation id because embeddings are computed per
                    // documentation, not per tracked object.
                    log.warn("#computeMissingEmbeddings: failed for documentationId={}: {}",
                        iflowDocumentation.getId(), exception.getMessage()
                    );
                }
            } else {
                iflowDocumentationSyncProcessContext.logProgress("Cancelled by user.");
                break;
            }
        }

        // Same pattern as the generation phase: the computed count is overwritten, while failures
        // are added to the total carried over from documentation generation.
        iflowDocumentationSyncProcessContext.setEmbeddingsComputed(computedCount);
        iflowDocumentationSyncProcessContext.setFailedCount(iflowDocumentationSyncProcessContext.getFailedCount() + failedCount);

        iflowDocumentationSyncProcessContext.logProgress(
            "Embedding computation complete. Computed: %d, Failed: %d".formatted(computedCount, failedCount)
        );
    }

    private void finishContext(
        IflowDocumentationSyncProcessContext iflowDocumentationSyncProcessContext
    ) {
        // The summary reads the context's accumulated totals, so it covers both phases, or only
        // the phases that actually ran before cancellation.
        iflowDocumentationSyncProcessContext.setStage(IflowDocumentationSyncStage.FINISHED);
        iflowDocumentationSyncProcessContext.logProgress(
            "Sync complete. Regenerated %d doc(s), computed %d embedding(s), %d failure(s).".formatted(
                iflowDocumentationSyncProcessContext.getDocsRegenerated(),
                iflowDocumentationSyncProcessContext.getEmbeddingsComputed(),
                iflowDocumentationSyncProcessContext.getFailedCount()
            )
        );
        // Called last so the FINISHED stage and the summary line are already recorded when the
        // context is marked finished.
        iflowDocumentationSyncProcessContext.finish();
    }
}
