/*
 * Builds OpenAI batch jobs that generate iFlow documentation for pending entries, with at most one
 * batch per agent per run. The scheduled pass walks active organizations and their CPI agents that
 * have both documentation flags on. For each agent it takes a process lock, skips the agent while
 * OpenAI still runs one of its documentation batches, and fetches pending entries. Entries are
 * loaded ten at a time with their blob payloads, and each is turned into its own JSONL line and
 * token-counted concurrently. Entries are accepted until the input-token cap would be passed; the
 * accepted bytes are then uploaded as one batch, and oversized or uncountable entries are marked
 * failed.
 */
package com.garravan.irt.ai.application.documentation.batch;

import com.garravan.irt.ai.application.batch.service.IflowContentBatchPollService;
import com.garravan.irt.ai.infrastructure.config.AiObjectMapper;
import com.garravan.irt.ai.infrastructure.documentation.IflowDocumentationBatchJsonlGenerator;
import com.garravan.irt.ai.infrastructure.openai.OpenAIClient;
import com.garravan.irt.ai.infrastructure.openai.PropertyBasedOpenAIClientProvider;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.iflowcontentbatch.BatchType;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatch;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.common.progress.ProcessLock;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IflowDocumentationDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.knuddels.jtokkit.Encodings;
import com.knuddels.jtokkit.api.Encoding;
import com.knuddels.jtokkit.api.EncodingRegistry;
import com.knuddels.jtokkit.api.EncodingType;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import tools.jackson.databind.JsonNode;

/**
 * Apart from the injected collaborators and the cap, all per-run state lives in locals and in the
 * returned records.
 */
@Slf4j
@Service
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class IflowDocumentationBatchService {

    /**
     * Upper bound on the pending entries fetched per agent per run; entries beyond it wait for a
     * later run.
     */
    private static final int FETCH_PENDING_LIMIT = 800;
    /**
     * Chunk size for blob lookups and concurrent token estimation: each chunk makes one blob query
     * and starts up to ten estimation tasks. It is also the unit the cap check tests first, before
     * falling back to entry-by-entry draining.
     */
    private static final int BLOB_BATCH = 10;
    /**
     * Per-entry limit on the remote token count; when it expires the entry is counted locally
     * instead.
     */
    private static final long TOKEN_ESTIMATION_PER_TASK_TIMEOUT_SECONDS = 30;
    /**
     * Failure reason stored on entries that could be counted neither remotely nor locally.
     */
    private static final String TOKEN_ESTIMATION_FAILURE_REASON =
        "Failed to estimate input tokens for batch eligibility";
    /**
     * Shared across calls and threads; the lazy registry loads each tokenizer encoding only when
     * it is first requested.
     */
    private static final EncodingRegistry ENCODING_REGISTRY = Encodings.newLazyEncodingRegistry();

    /**
     * Cap on the summed estimated input tokens of one batch, defaulting to 1,000,000 when the
     * property is unset.
     */
    @Value("${irt.ai.max-batch-enqueued-input-tokens:1000000}")
    long maxBatchEnqueuedInputTokens;

    private final AiObjectMapper objectMapper;
    private final OrganizationDao organizationDao;
    private final IflowDocumentationDao iflowDocumentationDao;
    private final IflowDocumentationBatchPersistenceService iflowDocumentationBatchPersistenceService;
    private final IflowDocumentationBatchJsonlGenerator iflowDocumentationBatchJsonlGenerator;
    private final AgentDao agentDao;
    private final PropertyBasedOpenAIClientProvider openAIClientProvider;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final IflowContentBatchPollService iflowContentBatchPollService;

    /**
     * Failures are contained at two levels. An agent-level failure is logged and, unless
     * retryable, marks that agent's fetched entries failed. An organization-level failure, such as
     * the agent search or client creation, is only logged, and the loop moves on to the next
     * organization.
     */
    public void createIflowDocumentationBatches() {
        log.debug("#createIflowDocumentationBatches");

        List<String> organizationIds = organizationDao.getActiveOrganizationIds();

        for (String organizationId : organizationIds) {
            try {
                log.debug("#processing organization organizationId={}", organizationId);
                AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
                agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.CPI));
                List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria);
                log.debug(
                    "#createIflowDocumentationBatches organizationId={} foundAgents={}",
                    organizationId,
                    agents.size()
                );

                // Pre-check so an OpenAI client is only requested for organizations with at least
                // one agent that will actually be processed.
                boolean anyDocumentationEnabled = agents.stream()
                    .map(Agent::getDeserializedAdditionalData)
                    .anyMatch(it ->
                        it.isEnableIFlowDocumentation()
                            && it.isEnableIFlowDocumentationScheduler()
                    );

                if (!anyDocumentationEnabled) {
                    log.debug(
                        "#createIflowDocumentationBatches organizationId={} no agent has documentation scheduler enabled, skipping",
                        organizationId
                    );
                    continue;
                }

                // One client per organization, shared by all of its agents in this pass.
                OpenAIClient openAIClient = openAIClientProvider.getClient(organizationId, BatchType.DOCUMENTATION);

                for (Agent agent : agents) {
                    Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
                    // Same two-flag test as the pre-check; agents that fail it never take a lock.
                    if (!additionalData.isEnableIFlowDocumentation()
                        || !additionalData.isEnableIFlowDocumentationScheduler()) {
                        continue;
                    }
                    String agentId = agent.getId();
                    // Key is per organization and agent, so two runs cannot assemble batches for
                    // the same agent at once. The lock is taken just before the try, so the
                    // finally below releases it on every path, including the continue statements.
                    String lockId = "iflow_batch_content_" + organizationId + "_" + agentId;
                    ProcessLock.lock(lockId);
                    // Starts empty so the catch blocks below mark nothing when a failure happens
                    // before entries are fetched.
                    List<IflowDocumentation> pendingJobs = new ArrayList<>();

                    try {
                        // Keeps at most one documentation batch in flight per agent: while OpenAI
                        // still reports one, pending entries are left for a later run.
                        if (iflowContentBatchPollService.hasInProgressBatchesOnOpenAI(agentId, organizationId, BatchType.DOCUMENTATION)) {
                            log.debug(
                                "#createIflowDocumentationBatches skipping agent {} organizationId={} - OpenAI has in-progress documentation batches",
                                agent.getSystemId(),
                                organizationId
                            );
                            continue;
                        }

                        // Fetches at most FETCH_PENDING_LIMIT entries; their order is decided by
                        // the DAO.
                        pendingJobs = iflowDocumentationDao.findByStatus(
                            IflowDocumentationStatus.PENDING,
                            FETCH_PENDING_LIMIT,
                            agentId,
                            organizationId
                        );

                        if (CollectionUtils.isEmpty(pendingJobs)) {
                            log.debug("no pending entries for agent {}", agent.getSystemId());
                            continue;
                        }

                        // Always true on this path; the flag is passed down to the blob payload
                        // lookup.
                        boolean batchMode = true;

                        DocumentationBatchLoadResult allLoadedBatchJobsResult = createDocumentationBatches(
                            pendingJobs,
                            openAIClient,
                            agentId,
                            organizationId,
                            batchMode
                        );
                        // Runs only after createDocumentationBatches returns normally. If a
                        // retryable error is rethrown from batch creation, this run's oversized
                        // and uncountable entries are not marked and will be fetched again next
                        // time.
                        markRejectedEntries(allLoadedBatchJobsResult, organizationId);
                    } catch (ApplicationException e) {
                        String rootCauseMessage = ExceptionUtils.getRootCauseMessage(e);
                        if (e.isRetryable()) {
                            log.warn(
                                "#createIflowDocumentationBatches retryableError organizationId={} agentId={} errorMsg={}",
                                organizationId,
                                agentId,
                                e.getMessage(),
                                e
                            );
                        } else {
                            iflowDocumentationBatchPersistenceService.markEntriesAsFailed(
                                pendingJobs,
                                rootCauseMessage
                            );
                            log.error(
                                "#createIflowDocumentationBatches nonRetryableOpenAiError organizationId={} agentId={} errorMsg={}",
                                organizationId,
                                agentId,
                                e.getMessage(),
                                e
                            );
                        }
                    } catch (Exception e) {
                        // Any other failure marks every fetched entry failed with the root-cause
                        // message, not only the accepted ones.
                        String rootCauseMessage = ExceptionUtils.getRootCauseMessage(e);
                        iflowDocumentationBatchPersistenceService.markEntriesAsFailed(
                            pendingJobs,
                            rootCauseMessage
                        );
                        log.error(
                            "#createIflowDocumentationBatches internalError organizationId={} agentId={} rootCauseMsg={}",
                            organizationId,
                            agentId,
                            rootCauseMessage,
                            e
                        );
                    } finally {
                        // Released whether the agent was skipped, processed or failed.
                        ProcessLock.unlock(lockId);
                    }
                }

            } catch (Exception e) {
                // Catches failures outside the per-agent try, so one organization cannot stop the
                // others from being processed.
                log.error("#createIflowDocumentationBatches failedForOrganization organizationId={}", organizationId, e);
            }
        }
    }

    /**
     * Assembles at most one batch from the given entries and submits it. The load pass decides
     * acceptance and builds the bytes without touching any OpenAI file, so an upload happens only
     * when at least one entry was accepted. The returned result also carries oversized and
     * uncountable entries, which the caller marks failed.
     */
    public DocumentationBatchLoadResult createDocumentationBatches(
        List<IflowDocumentation> pendingEntries,
        OpenAIClient openAIClient,
        String agentId,
        String organizationId,
        boolean batchMode
    ) {
        log.debug(
            "#createDocumentationBatches pendingEntriesSize={} agentId={} organizationId={} batchMode={}",
            pendingEntries.size(),
            agentId,
            organizationId,
            batchMode
        );
        // Dry-run pass: estimate tokens + build candidate bytes without uploading/persisting,
        // so tokenLimitReached is known before any OpenAI file exists.
        DocumentationBatchLoadResult loadResult = loadNextDocumentationBatchWithBlobStoreEntries(
            pendingEntries,
            organizationId,
            openAIClient,
            batchMode
        );
        List<IflowDocumentation> batchEntries = loadResult.documentationBatchEntries();
        log.debug(
            "#createDocumentationBatches loadResult agentId={} organizationId={} acceptedEntries={} totalInputTokens={} tokenLimitReached={}",
            agentId,
            organizationId,
            batchEntries.size(),
            loadResult.totalAddedInputTokens(),
            loadResult.terminateOuterLoop()
        );

        // Empty when the input was empty or every entry was uncountable or larger than the cap; no
        // file is uploaded then.
        if (batchEntries.isEmpty()) {
            log.debug(
                "#createDocumentationBatches no entries accepted for batch agentId={} organizationId={}, nothing to send",
                agentId,
                organizationId
            );
            return loadResult;
        }

        // Uploads exactly the bytes built during the load pass, so the batch file matches the
        // entries linked to it afterwards.
        createSingleBatch(
            batchEntries,
            loadResult.acceptedBatchJsonlBytes,
            openAIClient,
            agentId,
            organizationId
        );
        return loadResult;
    }

    /**
     * Walks pending entries in chunks of BLOB_BATCH, collecting accepted entries and their JSONL
     * bytes until the cap would be passed. When a chunk fits, all of its countable entries are
     * accepted. When it does not fit, the pass drains it entry by entry if the batch is still
     * empty, and otherwise stops, leaving the remaining entries untouched. Uncountable entries
     * from every estimated chunk are collected for failure marking, even when that chunk is not
     * accepted.
     */
    DocumentationBatchLoadResult loadNextDocumentationBatchWithBlobStoreEntries(
        List<IflowDocumentation> pendingEntries,
        String organizationId,
        OpenAIClient openAIClient,
        boolean batchMode
    ) {
        log.debug(
            "#loadNextDocumentationBatchWithBlobStoreEntries pendingEntriesSize={}, organizationId={}, model={}, batchMode={}",
            pendingEntries.size(),
            organizationId,
            openAIClient.getModel(),
            batchMode
        );

        List<IflowDocumentation> acceptedDocumentationEntries = new ArrayList<>();
        List<IflowDocumentation> oversizedEntries = new ArrayList<>();
        List<IflowDocumentation> unestimableEntries = new ArrayList<>();
        long totalAcceptedInputTokens = 0;
        boolean tokenLimitReached = false;
        // The model name goes into every generated request line and also selects the local
        // tokenizer.
        String modelName = openAIClient.getModel();
        ByteArrayOutputStream acceptedBatchJsonlOutputStream = new ByteArrayOutputStream();

        // The label lets the drain loop and the overflow branch end the whole walk, not just the
        // inner loop.
        outerChunkLoop:
        for (int blobBatchStartIndex = 0; blobBatchStartIndex < pendingEntries.size(); blobBatchStartIndex += BLOB_BATCH) {
            // The last chunk may be shorter: with 23 pending entries the chunks are 0-10, 10-20
            // and 20-23.
            int blobBatchEndIndex = Math.min(blobBatchStartIndex + BLOB_BATCH, pendingEntries.size());
            // subList is a view, so setting blob entries below changes the same objects held in
            // pendingEntries.
            List<IflowDocumentation> iflowDocumentations = pendingEntries.subList(
                blobBatchStartIndex,
                blobBatchEndIndex
            );

            Map<String, BlobStoreEntry> payloadIdToBlobStoreEntry = createPayloadIdToBlobStoreEntry(
                iflowDocumentations,
                organizationId,
                batchMode
            );
            // An entry whose payload id matched no blob gets a null blob entry here, and the JSONL
            // generator receives it as it is.
            for (IflowDocumentation iflowDocumentation : iflowDocumentations) {
                iflowDocumentation.setBlobStoreEntry(payloadIdToBlobStoreEntry.get(iflowDocumentation.getPayloadId()));
            }

            // Generates each entry's JSONL and counts its tokens concurrently. The per-entry bytes
            // are kept so the batch file can be built without generating them again.
            ChunkTokenEstimate chunkTokenEstimate = estimateChunkInputTokens(
                iflowDocumentations,
                modelName,
                openAIClient
            );
            // Added before the cap check, so uncountable entries of a chunk that ends the walk are
            // still reported.
            unestimableEntries.addAll(chunkTokenEstimate.unestimableEntries());
            List<IflowDocumentation> estimatedEntries = chunkTokenEstimate.estimatedEntries();

            // A chunk with no countable entries adds nothing and does not stop the walk.
            if (estimatedEntries.isEmpty()) {
                log.debug(
                    "#loadNextDocumentationBatch blobBatch={}-{} no estimable entries, skipping chunk",
                    blobBatchStartIndex,
                    blobBatchEndIndex
                );
                continue;
            }

            long candidateInputTokens = chunkTokenEstimate.totalInputTokens();
            log.debug(
                "#loadNextDocumentationBatch blobBatch={}-{} candidateEntries={} estimatedEntries={} candidateInputTokens={} totalSoFar={}",
                blobBatchStartIndex,
                blobBatchEndIndex,
                iflowDocumentations.size(),
                estimatedEntries.size(),
                candidateInputTokens,
                totalAcceptedInputTokens
            );

            // Whole-chunk test. With the default cap of 1,000,000, after 600,000 accepted tokens a
            // chunk of 500,000 gives 1,100,000. That exceeds the cap, so the walk stops and the
            // whole chunk stays pending for the next run.
            if (totalAcceptedInputTokens + candidateInputTokens > maxBatchEnqueuedInputTokens) {
                // The whole chunk doesn't fit. If nothing has been accepted yet, drain the chunk
                // entry by entry: entries that fit are enqueued, entries bigger than the limit
                // on their own are rejected as oversized.
                if (totalAcceptedInputTokens == 0) {
                    // Worked drain with the default cap: ten entries of 150,000 tokens sum to
                    // 1,500,000. The first six are accepted, for 900,000 tokens. The seventh would
                    // reach 1,050,000, so the limit flag is set and entries eight to ten are left
                    // untouched. An entry of 1,200,000 on its own would instead be set aside as
                    // oversized, and draining would continue.
                    log.debug(
                        "#loadNextDocumentationBatch blobBatch={}-{} chunkOverflowsEmptyBatch candidate={} limit={}, draining entry-by-entry",
                        blobBatchStartIndex,
                        blobBatchEndIndex,
                        candidateInputTokens,
                        maxBatchEnqueuedInputTokens
                    );
                    List<IflowDocumentation> chunkOversizedEntries = new ArrayList<>();
                    List<IflowDocumentation> acceptedFromChunk = new ArrayList<>();
                    // Follows the chunk's entry order, because estimates are collected in the
                    // order the tasks were submitted.
                    for (EntryEstimate entryEstimate : chunkTokenEstimate.entryEstimates()) {
                        long entryInputTokens = entryEstimate.inputTokens();
                        // Checked first so an entry that can never fit is rejected rather than
                        // ending the batch.
                        if (entryInputTokens > maxBatchEnqueuedInputTokens) {
                            log.warn(
                                "#loadNextDocumentationBatch entryExceedsCap id={} entryInputTokens={} limit={} organizationId={}",
                                entryEstimate.entry().getId(),
                                entryInputTokens,
                                maxBatchEnqueuedInputTokens,
                                organizationId
                            );
                            chunkOversizedEntries.add(entryEstimate.entry());
                        } else if (totalAcceptedInputTokens + entryInputTokens > maxBatchEnqueuedInputTokens) {
                            log.debug(
                                "#loadNextDocumentationBatch batchFullWhileDraining totalAccepted={} nextEntry={} entryInputTokens={} limit={}",
                                totalAcceptedInputTokens,
                                entryEstimate.entry().getId(),
                                entryInputTokens,
                                maxBatchEnqueuedInputTokens
                            );
                            // The remaining entries of this chunk are neither accepted nor
                            // rejected, so they keep their current status.
                            tokenLimitReached = true;
                            break;
                        } else {
                            acceptedFromChunk.add(entryEstimate.entry());
                            appendJsonlBytes(acceptedBatchJsonlOutputStream, entryEstimate.jsonlBytes());
                            totalAcceptedInputTokens += entryInputTokens;
                        }
                    }
                    // Merged after the loop, so oversized entries found before a break are still
                    // reported.
                    oversizedEntries.addAll(chunkOversizedEntries);
                    acceptedDocumentationEntries.addAll(acceptedFromChunk);
                    log.debug(
                        "#loadNextDocumentationBatch drainedChunk blobBatch={}-{} acceptedFromChunk={} oversized={} totalAccepted={} tokenLimitReached={}",
                        blobBatchStartIndex,
                        blobBatchEndIndex,
                        acceptedFromChunk.size(),
                        chunkOversizedEntries.size(),
                        totalAcceptedInputTokens,
                        tokenLimitReached
                    );
                    if (tokenLimitReached) {
                        break outerChunkLoop;
                    }
                    // Every entry either fitted or was oversized, so the next chunk is tested
                    // against the running total. If all entries were oversized, that total is
                    // still zero and the next chunk can be drained as well.
                    continue;
                }
                log.debug(
                    "#loadNextDocumentationBatch tokenLimitReached totalAccepted={} candidate={} limit={}",
                    totalAcceptedInputTokens,
                    candidateInputTokens,
                    maxBatchEnqueuedInputTokens
                );
                // Reached only when the batch already holds entries; this chunk and all later ones
                // are left for another run.
                tokenLimitReached = true;
                break outerChunkLoop;
            }

            // The chunk fits, so every counted entry is accepted and its bytes are appended in the
            // same order.
            acceptedDocumentationEntries.addAll(estimatedEntries);
            appendJsonlBytes(acceptedBatchJsonlOutputStream, chunkTokenEstimate.jsonlBytes());
            totalAcceptedInputTokens += candidateInputTokens;
        }

        // Null rather than an empty array when nothing was written.
        byte[] acceptedBatchJsonlBytes = acceptedBatchJsonlOutputStream.size() == 0
            ? null
            : acceptedBatchJsonlOutputStream.toByteArray();
        return new DocumentationBatchLoadResult(
            acceptedDocumentationEntries,
            acceptedBatchJsonlBytes,
            totalAcceptedInputTokens,
            tokenLimitReached,
            oversizedEntries,
            unestimableEntries
        );
    }

    /**
     * Ignores null or empty arrays, so an entry without bytes adds nothing to the file.
     */
    private void appendJsonlBytes(ByteArrayOutputStream acceptedBatchJsonlOutputStream, byte[] candidateBatchJsonlBytes) {
        if (candidateBatchJsonlBytes != null && candidateBatchJsonlBytes.length != 0) {
            acceptedBatchJsonlOutputStream.writeBytes(candidateBatchJsonlBytes);
        }
    }

    /**
     * Starts one virtual-thread task per entry and joins them in submission order, so the
     * estimates line up with the candidate list. Each task first tries a remote count bounded by
     * the timeout. Any failure or timeout falls back to a local count, and only if that also fails
     * is the entry reported as uncountable.
     */
    private ChunkTokenEstimate estimateChunkInputTokens(
        List<IflowDocumentation> candidateEntries,
        String modelName,
        OpenAIClient openAIClient
    ) {
        long startNanos = System.nanoTime();
        // A fresh executor is used per chunk; shutdownNow in the finally interrupts any remote
        // call still running after its future timed out.
        ExecutorService estimationExecutor = Executors.newVirtualThreadPerTaskExecutor();
        try {
            List<CompletableFuture<EntryEstimate>> estimationTasks = new ArrayList<>();
            for (IflowDocumentation entry : candidateEntries) {
                // orTimeout fails the future after 30 seconds even if the remote call is still
                // running, and exceptionally then supplies the local estimate. Remote errors,
                // wrapped in CompletionException, also reach the fallback this way.
                CompletableFuture<EntryEstimate> estimationFuture = CompletableFuture
                    .supplyAsync(
                        () -> estimateSingleEntryInputTokens(entry, modelName, openAIClient),
                        estimationExecutor
                    )
                    .orTimeout(TOKEN_ESTIMATION_PER_TASK_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .exceptionally(throwable ->
                        estimateSingleEntryInputTokensLocally(entry, modelName, throwable)
                    );
                estimationTasks.add(estimationFuture);
            }

            long totalInputTokens = 0;
            List<EntryEstimate> includedEstimates = new ArrayList<>();
            List<IflowDocumentation> unestimableEntries = new ArrayList<>();
            for (CompletableFuture<EntryEstimate> estimationFuture : estimationTasks) {
                EntryEstimate estimate = estimationFuture.join();
                // Uncountable entries are left out of the total and the byte list, and are
                // reported separately.
                if (estimate.included()) {
                    totalInputTokens += estimate.inputTokens();
                    includedEstimates.add(estimate);
                } else {
                    unestimableEntries.add(estimate.entry());
                }
            }

            log.debug(
                "#estimateCandidateInputTokens candidates={} estimated={} totalInputTokens={} elapsedMs={}",
                candidateEntries.size(),
                includedEstimates.size(),
                totalInputTokens,
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos)
            );
            return new ChunkTokenEstimate(includedEstimates, unestimableEntries, totalInputTokens);
        } finally {
            estimationExecutor.shutdownNow();
        }
    }

    /**
     * Remote path: builds this entry's JSONL once and asks the API to count its input tokens. Any
     * exception propagates to the fallback.
     */
    private EntryEstimate estimateSingleEntryInputTokens(
        IflowDocumentation entry,
        String modelName,
        OpenAIClient openAIClient
    ) {
        byte[] entryJsonlBytes = iflowDocumentationBatchJsonlGenerator.generateJsonlBytesForDocumentation(
            Collections.singletonList(entry),
            modelName
        );
        long inputTokens = sumInputTokensFromJsonl(entryJsonlBytes, openAIClient);
        return new EntryEstimate(entry, inputTokens, true, entryJsonlBytes);
    }

    /**
     * Fallback: generates the JSONL again, because the remote attempt's bytes are not available
     * here, and counts with a local tokenizer. If this also fails, for example in JSONL
     * generation, the result is an excluded estimate with zero tokens and empty bytes.
     */
    private EntryEstimate estimateSingleEntryInputTokensLocally(
        IflowDocumentation entry,
        String modelName,
        Throwable remoteFailure
    ) {
        try {
            byte[] entryJsonlBytes = iflowDocumentationBatchJsonlGenerator.generateJsonlBytesForDocumentation(
                Collections.singletonList(entry),
                modelName
            );
            long localInputTokens = countInputTokensLocally(entryJsonlBytes, modelName);
            log.warn(
                "#estimateCandidateInputTokens remote token estimation unavailable for entry id={} ({}); using local fallback tokens={}",
                entry.getId(),
                ExceptionUtils.getRootCauseMessage(remoteFailure),
                localInputTokens
            );
            return new EntryEstimate(entry, localInputTokens, true, entryJsonlBytes);
        } catch (Exception localFailure) {
            log.warn(
                "#estimateCandidateInputTokens could not estimate entry id={} remotely or locally ({}); excluding from this batch, stays PENDING",
                entry.getId(),
                ExceptionUtils.getRootCauseMessage(localFailure)
            );
            return new EntryEstimate(entry, 0L, false, new byte[0]);
        }
    }

    /**
     * Uses the model's own encoding when the tokenizer library knows the name, otherwise
     * O200K_BASE. Only each line's body.input text is counted, so the result approximates the
     * remote count rather than matching it.
     */
    private long countInputTokensLocally(byte[] jsonlBytes, String modelName) {
        Encoding encoding = ENCODING_REGISTRY.getEncodingForModel(modelName)
            .orElseGet(() -> ENCODING_REGISTRY.getEncoding(EncodingType.O200K_BASE));
        String jsonlContent = new String(jsonlBytes, StandardCharsets.UTF_8);
        long totalInputTokens = 0;
        // \R matches any line break, so both LF and CRLF lines split correctly; blank lines, such
        // as the one after a trailing newline, are skipped.
        for (String jsonlLine : jsonlContent.split("\\R")) {
            if (StringUtils.isBlank(jsonlLine)) {
                continue;
            }
            // countTokensOrdinary treats special-token text as ordinary text instead of rejecting
            // it.
            totalInputTokens += encoding.countTokensOrdinary(extractInputText(jsonlLine));
        }
        return totalInputTokens;
    }

    /**
     * A textual input is counted as its raw string, and structured input, such as an array of
     * messages, as its JSON text. Missing or null input counts as an empty string, and a line that
     * cannot be parsed is counted whole.
     */
    private String extractInputText(String jsonlLine) {
        try {
            JsonNode inputNode = objectMapper.readTree(jsonlLine).path("body").path("input");
            if (inputNode.isMissingNode() || inputNode.isNull()) {
                return "";
            }
            return inputNode.isString() ? inputNode.asString() : inputNode.toString();
        } catch (Exception e) {
            return jsonlLine;
        }
    }

    /**
     * Sums one remote count per non-blank line; for the single-entry JSONL used here, that is
     * normally one call per entry.
     */
    private long sumInputTokensFromJsonl(byte[] jsonlBytes, OpenAIClient openAIClient) {
        String jsonlContent = new String(jsonlBytes, StandardCharsets.UTF_8);
        long totalInputTokens = 0;
        for (String jsonlLine : jsonlContent.split("\\R")) {
            if (StringUtils.isBlank(jsonlLine)) {
                continue;
            }
            totalInputTokens += estimateInputTokensForJsonlLine(jsonlLine, openAIClient);
        }
        return totalInputTokens;
    }

    /**
     * Sends a request body holding only the model and the input, leaving out the batch line's
     * other fields. Lines without a body or an input count as zero. Parsing or API failures are
     * wrapped in CompletionException so the future fails and the local fallback runs.
     */
    private long estimateInputTokensForJsonlLine(String jsonlLine, OpenAIClient openAIClient) {
        try {
            JsonNode batchRequestNode = objectMapper.readTree(jsonlLine);
            JsonNode responseRequestBodyNode = batchRequestNode.path("body");
            if (responseRequestBodyNode.isMissingNode() || responseRequestBodyNode.isNull()) {
                return 0;
            }

            JsonNode inputNode = responseRequestBodyNode.path("input");
            if (inputNode.isMissingNode() || inputNode.isNull()) {
                return 0;
            }

            Map<String, Object> responseRequestPayload = new LinkedHashMap<>();
            responseRequestPayload.put("model", openAIClient.getModel());
            // Converts the JSON tree into plain Java maps, lists and scalars for the payload map.
            Object input = objectMapper.convertValue(inputNode, Object.class);
            responseRequestPayload.put("input", input);

            return openAIClient.countInputTokens(responseRequestPayload);
        } catch (Exception e) {
            throw new CompletionException(e);
        }
    }

    /**
     * Marks oversized entries with a reason naming the cap, and uncountable entries with the fixed
     * estimation reason; empty groups are skipped.
     */
    private void markRejectedEntries(
        DocumentationBatchLoadResult loadResult,
        String organizationId
    ) {
        List<DocumentationBatchFailureGroup> failureGroups = List.of(
            new DocumentationBatchFailureGroup(
                loadResult.oversizedEntries(),
                buildOversizedEntryFailureReason(maxBatchEnqueuedInputTokens)
            ),
            new DocumentationBatchFailureGroup(
                loadResult.unestimableEntries(),
                TOKEN_ESTIMATION_FAILURE_REASON
            )
        );

        for (DocumentationBatchFailureGroup failureGroup : failureGroups) {
            markEntriesFailed(failureGroup.entries(), failureGroup.reason(), organizationId);
        }
    }

    private String buildOversizedEntryFailureReason(long maxBatchEnqueuedInputTokens) {
        return "Input exceeds max batch enqueued token limit of " + maxBatchEnqueuedInputTokens + " tokens";
    }

    /**
     * The early return avoids a persistence call and a warning for empty groups.
     */
    private void markEntriesFailed(List<IflowDocumentation> entries, String reason, String organizationId) {
        if (entries.isEmpty()) {
            return;
        }
        iflowDocumentationBatchPersistenceService.markEntriesAsFailed(entries, reason);
        log.warn(
            "#loadNextDocumentationBatch markedEntriesFailed count={} reason='{}' organizationId={}",
            entries.size(),
            reason,
            organizationId
        );
    }

    /**
     * Makes one blob query per chunk for that chunk's payload ids. Collectors.toMap throws
     * IllegalStateException if two returned blobs share an id, which fails the whole agent run
     * through the caller's catch.
     */
    private Map<String, BlobStoreEntry> createPayloadIdToBlobStoreEntry(
        List<IflowDocumentation> iflowDocumentations,
        String organizationId,
        boolean batchMode
    ) {
        List<String> payloadIds = iflowDocumentations.stream().map(IflowDocumentation::getPayloadId).toList();
        BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(organizationId);
        blobStoreEntrySearchCriteria.setBlobStoreEntryIds(payloadIds);
        List<BlobStoreEntry> blobStoreEntries = blobStoreEntryDao.searchWithPayloadsByCriteria(
            blobStoreEntrySearchCriteria,
            batchMode
        );
        return blobStoreEntries.stream()
            .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));
    }

    /**
     * Upload, batch creation and persistence run in that order. The ids are declared outside the
     * try so the failure logs show how far the steps got. Retryable ApplicationExceptions are
     * rethrown to the caller; other failures mark only this batch's entries failed and the method
     * returns normally.
     */
    private void createSingleBatch(
        List<IflowDocumentation> documentationBatchEntries,
        byte[] acceptedBatchJsonlBytes,
        OpenAIClient openAIClient,
        String agentId,
        String organizationId
    ) {
        String inputFileId = null;
        String batchApiId = null;
        try {
            // The upload comes before batch creation because the batch refers to the uploaded file
            // id.
            inputFileId = openAIClient.uploadBatchBytes(acceptedBatchJsonlBytes);
            batchApiId = openAIClient.createBatchJobResponses(inputFileId);
            IflowContentBatch iflowContentBatch = IflowContentBatch.newIflowContentBatch(
                batchApiId,
                inputFileId,
                agentId,
                organizationId,
                BatchType.DOCUMENTATION
            );
            // Persisted only after OpenAI returned a batch id; this links the entries to the batch
            // now in flight.
            iflowDocumentationBatchPersistenceService.saveBatchAndLinkEntriesWithBatch(
                iflowContentBatch,
                documentationBatchEntries
            );
            log.debug(
                "#createSingleBatch success organizationId={} agentId={} batchApiId={} inputFileId={} entriesCount={}",
                organizationId,
                agentId,
                batchApiId,
                inputFileId,
                documentationBatchEntries.size()
            );
        } catch (ApplicationException e) {
            String rootCauseMessage = ExceptionUtils.getRootCauseMessage(e);
            // Rethrown so the caller's retryable branch logs it and leaves every fetched entry for
            // another run.
            if (e.isRetryable()) {
                throw e;
            }
            iflowDocumentationBatchPersistenceService.markEntriesAsFailed(
                documentationBatchEntries,
                rootCauseMessage
            );
            log.error(
                "#createSingleBatch failed organizationId={} agentId={} batchSize={} batchApiId={} inputFileId={} errorMsg={}",
                organizationId,
                agentId,
                documentationBatchEntries.size(),
                batchApiId,
                inputFileId,
                e.getMessage(),
                e
            );
        } catch (Exception e) {
            String rootCauseMessage = ExceptionUtils.getRootCauseMessage(e);
            iflowDocumentationBatchPersistenceService.markEntriesAsFailed(
                documentationBatchEntries,
                rootCauseMessage
            );
            log.error(
                "#createSingleBatch internalError organizationId={} agentId={} batchSize={} batchApiId={} inputFileId={} rootCauseMsg={}",
                organizationId,
                agentId,
                documentationBatchEntries.size(),
                batchApiId,
                inputFileId,
                rootCauseMessage,
                e
            );
        }
    }

    /**
     * Result of one DOCUMENTATION batch-assembly pass.
     * <p>totalAddedInputTokens is the sum of estimated input tokens of the accepted entries.
     * <p>terminateOuterLoop is true when the configured enqueued-token limit was reached, so further
     * pending documentation entries may remain for another invocation.
     */
    public record DocumentationBatchLoadResult(
        List<IflowDocumentation> documentationBatchEntries,
        byte[] acceptedBatchJsonlBytes,
        long totalAddedInputTokens,
        boolean terminateOuterLoop,
        List<IflowDocumentation> oversizedEntries,
        List<IflowDocumentation> unestimableEntries
    ) {
    }

    /**
     * One entry's outcome: when included is true, the token count and bytes are usable; excluded
     * entries carry zero tokens and empty bytes.
     */
    private record EntryEstimate(
        IflowDocumentation entry,
        long inputTokens,
        boolean included,
        byte[] jsonlBytes
    ) {
    }

    /**
     * Pairs a list of rejected entries with the reason to store on them.
     */
    private record DocumentationBatchFailureGroup(
        List<IflowDocumentation> entries,
        String reason
    ) {
    }

    /**
     * Per-blob-chunk estimation result: each successfully-estimated candidate keeps its own JSONL bytes
     * (produced during concurrent token estimation, since that step already needs to generate one
     * payload per candidate to count its input tokens), so the accepted-candidates JSONL can be
     * assembled offline - without re-querying blob storage or regenerating payload/prompt bytes -
     * only once the accepted/rejected decision is final.
     */
    private record ChunkTokenEstimate(
        List<EntryEstimate> entryEstimates,
        List<IflowDocumentation> unestimableEntries,
        long totalInputTokens
    ) {

        /**
         * Entries in estimate order, which is the chunk's order without its uncountable entries.
         */
        List<IflowDocumentation> estimatedEntries() {
            return entryEstimates.stream().map(EntryEstimate::entry).toList();
        }

        /**
         * Concatenates each estimate's bytes in order; used when a whole chunk is accepted at
         * once.
         */
        byte[] jsonlBytes() {
            ByteArrayOutputStream jsonlOutputStream = new ByteArrayOutputStream();
            for (EntryEstimate entryEstimate : entryEstimates) {
                jsonlOutputStream.writeBytes(entryEstimate.jsonlBytes());
            }
            return jsonlOutputStream.toByteArray();
        }
    }
}
