/*
 * Answers iFlow search requests by finding which CPI agents are in scope, querying their latest
 * non-deleted iFlows, and turning the hits into result records. The agent-id-to-system-id map from
 * resolveAgentIdToSystemId is used throughout: its keys set the agent scope for the query, the
 * semantic lookup and the name suggestions, and its values supply the agent system names in every
 * result. The criteria built once in buildSearchTrackedObjectSearchCriteria can be narrowed in
 * place by the semantic filter, and searchTrackedObjects then changes its agent id for each query.
 * After the search, results are reordered by semantic rank and capped at RESULTS_LIMIT.
 * Descriptions come from stored documentation first; any that are missing are generated
 * concurrently under one shared timeout.
 */
package com.garravan.irt.ai.application.iflow;

import com.garravan.irt.ai.application.documentation.IflowDocumentationService;
import com.garravan.irt.ai.domain.iflow.IflowSearchQuery;
import com.garravan.irt.ai.domain.iflow.IflowSearchResponse;
import com.garravan.irt.ai.domain.iflow.IflowSearchResult;
import com.garravan.irt.ai.domain.iflow.NameSuggestion;
import com.garravan.irt.ai.infrastructure.documentation.dto.GenerateDocumentationRequest;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IflowSuggestionSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.ReceiverMetadata;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.common.model.projection.IflowSuggestionInfo;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.service.iflowdocumentationembedding.application.ContentSearchNotSupportedException;
import com.garravan.irt.service.iflowdocumentationembedding.application.DocumentationSearchHit;
import com.garravan.irt.service.iflowdocumentationembedding.application.IflowDocumentationSemanticSearchPort;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class IflowSearchCapabilityService {

    /**
     * Caps both the returned results, applied after multi-agent results are merged and reordered,
     * and the number of name suggestions requested per name.
     */
    private static final int RESULTS_LIMIT = 50;
    /**
     * Hit count requested per agent from the semantic port, so the merged id set can grow to this
     * number times the number of agents.
     */
    private static final int SEMANTIC_TOP_K = 2000;

    /**
     * One deadline for all description futures together, not for each one; futures still running
     * when it expires leave their objects without a description.
     */
    private static final long DESCRIPTION_RESOLVE_TIMEOUT_SECONDS = 120L;

    private final TrackedObjectSearchService trackedObjectSearchService;
    private final IflowDocumentationService iflowDocumentationService;
    private final IflowDocumentationSemanticSearchPort iflowDocumentationSemanticSearchPort;
    private final AgentSearchService agentSearchService;

    public IflowSearchCapabilityService(
        TrackedObjectSearchService trackedObjectSearchService,
        IflowDocumentationService iflowDocumentationService,
        IflowDocumentationSemanticSearchPort iflowDocumentationSemanticSearchPort,
        AgentSearchService agentSearchService
    ) {
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.iflowDocumentationService = iflowDocumentationService;
        this.iflowDocumentationSemanticSearchPort = iflowDocumentationSemanticSearchPort;
        this.agentSearchService = agentSearchService;
    }

    /**
     * Returns an empty response when the semantic filter rules out every object, and only name
     * suggestions when names were given but nothing matched. Otherwise it returns up to
     * RESULTS_LIMIT results with no suggestions. A query with no names and no matches falls
     * through to an empty result list.
     */
    public IflowSearchResponse search(IflowSearchQuery iflowSearchQuery, String organizationId) {
        log.debug("#search: iflowSearchQuery={}", iflowSearchQuery);
        // Fixed to false and passed unchanged to every lookup and to documentation generation made
        // by this search.
        boolean batchMode = false;

        // Its keys set the agent scope, and their order sets the order in which per-agent results
        // are concatenated.
        Map<String, String> agentIdToSystemId = resolveAgentIdToSystemId(iflowSearchQuery.agentSystemName(), iflowSearchQuery.agentId(), organizationId, batchMode);
        List<String> agentIds = new ArrayList<>(agentIdToSystemId.keySet());
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = buildSearchTrackedObjectSearchCriteria(iflowSearchQuery, agentIds, organizationId);
        // A null here means the semantic filter ran and matched nothing, so no search is made.
        if (trackedObjectSearchCriteria == null) {
            return IflowSearchResponse.empty();
        }

        List<TrackedObject> trackedObjects = searchTrackedObjects(trackedObjectSearchCriteria, agentIds, batchMode);

        // Tracked object ids are present either after the semantic filter has run or when the
        // caller supplied them. If the semantic port is unavailable, the caller's id order decides
        // the ranking.
        if (StringUtils.isNotBlank(iflowSearchQuery.semanticQuery())
            && CollectionUtils.isNotEmpty(trackedObjectSearchCriteria.getTrackedObjectIds())
            && CollectionUtils.isNotEmpty(trackedObjects)) {
            trackedObjects = reorderBySemanticRelevance(trackedObjects, trackedObjectSearchCriteria.getTrackedObjectIds());
        }

        log.debug("#search: trackedObjects found (count)={}", trackedObjects.size());
        // A name search with no hits is answered with similar names instead of results, and
        // descriptions are not resolved in that case.
        if (trackedObjects.isEmpty() && CollectionUtils.isNotEmpty(iflowSearchQuery.names())) {
            List<NameSuggestion> candidates = findFuzzyNameCandidates(
                iflowSearchQuery,
                trackedObjectSearchCriteria,
                agentIdToSystemId,
                organizationId,
                batchMode
            );
            log.debug("#search: no trackedObjects found, returning empty with candidates (count)={}", candidates.size());
            return new IflowSearchResponse(List.of(), candidates);
        }

        // Applied after the reorder, so the semantic rank decides which objects stay within the
        // cap.
        List<TrackedObject> limitedTrackedObjects = trackedObjects.stream()
            .limit(RESULTS_LIMIT)
            .toList();

        // A semantic query always needs descriptions, even when the caller did not ask for them.
        boolean needDescriptions = iflowSearchQuery.includeDescription() || StringUtils.isNotBlank(iflowSearchQuery.semanticQuery());
        Map<String, String> descriptionsByTrackedObjectId = needDescriptions
            ? resolveDescriptions(limitedTrackedObjects, organizationId, batchMode)
            : Map.of();

        List<IflowSearchResult> iflowSearchResults = buildResults(limitedTrackedObjects, descriptionsByTrackedObjectId, agentIdToSystemId);
        log.debug("#search: returning results (count)={}", iflowSearchResults.size());
        return new IflowSearchResponse(iflowSearchResults, List.of());
    }

    /**
     * Keeps the input order; objects without a resolved description get a null description.
     */
    private List<IflowSearchResult> buildResults(List<TrackedObject> trackedObjects,
                                                 Map<String, String> descriptionsByTrackedObjectId,
                                                 Map<String, String> agentIdToSystemId) {
        List<IflowSearchResult> iflowSearchResults = new ArrayList<>();
        for (TrackedObject trackedObject : trackedObjects) {
            String description = descriptionsByTrackedObjectId.get(trackedObject.getId());
            iflowSearchResults.add(mapToResult(trackedObject, description, agentIdToSystemId));
        }
        return iflowSearchResults;
    }

    /**
     * Changes the agent id on the shared criteria, which keeps the last agent id after the call.
     * With no agents, one unfiltered query runs. With several agents, one query runs per agent and
     * the results are concatenated in agent order without removing duplicates.
     */
    private List<TrackedObject> searchTrackedObjects(TrackedObjectSearchCriteria baseCriteria,
                                                     List<String> agentIds,
                                                     boolean batchMode) {
        if (agentIds.size() <= 1) {
            if (agentIds.size() == 1) {
                baseCriteria.setAgentId(agentIds.getFirst());
            }
            return trackedObjectSearchService.searchByCriteria(baseCriteria, false, batchMode);
        }

        List<TrackedObject> allResults = new ArrayList<>();
        for (String agentId : agentIds) {
            baseCriteria.setAgentId(agentId);
            allResults.addAll(trackedObjectSearchService.searchByCriteria(baseCriteria, false, batchMode));
        }
        return allResults;
    }

    /**
     * List.sort is stable, so objects with equal rank keep their search order. For example, ids
     * [b, a] and objects [a, c, b] give [b, a, c].
     */
    private List<TrackedObject> reorderBySemanticRelevance(List<TrackedObject> trackedObjects,
                                                           List<String> semanticTrackedObjectIds) {
        Map<String, Integer> idToRank = new HashMap<>();
        for (int i = 0; i < semanticTrackedObjectIds.size(); i++) {
            idToRank.put(semanticTrackedObjectIds.get(i), i);
        }

        List<TrackedObject> sorted = new ArrayList<>(trackedObjects);
        // Objects missing from the ranked ids get the largest rank, so they move to the end.
        sorted.sort(Comparator.comparingInt(trackedObject -> idToRank.getOrDefault(trackedObject.getId(), Integer.MAX_VALUE)));
        return sorted;
    }

    /**
     * Narrows the criteria's tracked object ids to semantic hits in place and returns false when
     * no usable hit is left. Because resolveAgentIdToSystemId falls back to every CPI agent, the
     * exception is raised only when the organization has no CPI agents.
     */
    private boolean applySemanticFilter(TrackedObjectSearchCriteria trackedObjectSearchCriteria,
                                        IflowSearchQuery iflowSearchQuery,
                                        List<String> agentIds,
                                        String organizationId) {
        log.debug("#applySemanticFilter: semanticQuery={}, organizationId={}", iflowSearchQuery.semanticQuery(), organizationId);
        if (CollectionUtils.isEmpty(agentIds)) {
            throw new ContentSearchNotSupportedException(
                ContentSearchNotSupportedException.Reason.AGENT_SYSTEM_ID_REQUIRED,
                "Semantic search requires agents to be provided via agentIdToSystemId"
            );
        }

        // Insertion order is kept, so the first agent's hits rank ahead of later agents' hits. An
        // id returned for several agents keeps its first position.
        Set<String> semanticTrackedObjectIds = new LinkedHashSet<>();
        for (String agentId : agentIds) {
            List<DocumentationSearchHit> hits = iflowDocumentationSemanticSearchPort.search(
                iflowSearchQuery.semanticQuery(),
                organizationId,
                agentId,
                SEMANTIC_TOP_K
            );
            log.debug("#applySemanticFilter: agentId={}, hits (count)={}", agentId, hits.size());
            for (DocumentationSearchHit hit : hits) {
                // Hits without a tracked object id are skipped, because they cannot be matched to
                // a search.
                if (StringUtils.isNotBlank(hit.trackedObjectId())) {
                    semanticTrackedObjectIds.add(hit.trackedObjectId());
                }
            }
        }

        if (semanticTrackedObjectIds.isEmpty()) {
            log.debug("#applySemanticFilter: no semantic matches found");
            return false;
        }

        // Caller-supplied ids are intersected with the hits, not replaced, keeping semantic order.
        // For example, hits [x, y, z] and caller ids [z, x] give [x, z].
        if (CollectionUtils.isNotEmpty(trackedObjectSearchCriteria.getTrackedObjectIds())) {
            Set<String> intersection = new LinkedHashSet<>(semanticTrackedObjectIds);
            intersection.retainAll(new HashSet<>(trackedObjectSearchCriteria.getTrackedObjectIds()));
            log.debug("#applySemanticFilter: intersected with existing trackedObjectIds, semantic (count)={}, intersection (count)={}",
                semanticTrackedObjectIds.size(), intersection.size());
            if (intersection.isEmpty()) {
                return false;
            }
            trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>(intersection));
        } else {
            log.debug("#applySemanticFilter: applied semantic trackedObjectIds (count)={}", semanticTrackedObjectIds.size());
            trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>(semanticTrackedObjectIds));
        }
        return true;
    }

    /**
     * Returns null only when the semantic filter ran and left nothing. When the semantic port is
     * unavailable, the semantic query does not narrow the search at all.
     */
    private TrackedObjectSearchCriteria buildSearchTrackedObjectSearchCriteria(IflowSearchQuery iflowSearchQuery,
                                                                                List<String> agentIds,
                                                                                String organizationId) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = buildBaseTrackedObjectSearchCriteria(iflowSearchQuery, organizationId);

        if (StringUtils.isNotBlank(iflowSearchQuery.semanticQuery()) && iflowDocumentationSemanticSearchPort.isAvailable()) {
            if (!applySemanticFilter(trackedObjectSearchCriteria, iflowSearchQuery, agentIds, organizationId)) {
                log.debug("#buildSearchCriteriaWithSemanticFilter: semantic filter matched no tracked objects, returning null");
                return null;
            }
        }
        return trackedObjectSearchCriteria;
    }

    /**
     * Always limits the search to the latest, non-deleted CPI iFlows. Each optional query filter
     * is set only when the query supplies a non-empty value.
     */
    private TrackedObjectSearchCriteria buildBaseTrackedObjectSearchCriteria(IflowSearchQuery iflowSearchQuery, String organizationId) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setObjectTypes(List.of(TrackedObjectType.CPI_IFLOW));
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setIsLastObjects(true);

        if (CollectionUtils.isNotEmpty(iflowSearchQuery.trackedObjectIds())) {
            trackedObjectSearchCriteria.setTrackedObjectIds(iflowSearchQuery.trackedObjectIds());
        }

        if (CollectionUtils.isNotEmpty(iflowSearchQuery.names())) {
            trackedObjectSearchCriteria.setObjectNames(iflowSearchQuery.names());
        }

        if (CollectionUtils.isNotEmpty(iflowSearchQuery.packageNames())) {
            trackedObjectSearchCriteria.setSwcNames(iflowSearchQuery.packageNames());
        }

        if (iflowSearchQuery.fromLastChangeDate() != null) {
            trackedObjectSearchCriteria.setFromLastChangeDate(iflowSearchQuery.fromLastChangeDate());
        }

        return trackedObjectSearchCriteria;
    }

    /**
     * Collects suggestions for each distinct requested name in request order. Suggestions from
     * agents outside the scope map are dropped. A failure for one name is logged and skipped, so
     * the other names still produce candidates. The same iFlow can appear more than once if it is
     * similar to several names.
     */
    private List<NameSuggestion> findFuzzyNameCandidates(IflowSearchQuery iflowSearchQuery,
                                                         TrackedObjectSearchCriteria trackedObjectSearchCriteria,
                                                         Map<String, String> agentIdToSystemId,
                                                         String organizationId,
                                                         boolean batchMode) {
        log.debug("#findFuzzyNameCandidates: names={}, organizationId={}", iflowSearchQuery.names(), organizationId);

        if (CollectionUtils.isEmpty(iflowSearchQuery.names())) {
            return List.of();
        }

        // Removes duplicate names while keeping their first order, so each name is looked up once.
        Set<String> requestedNames = new LinkedHashSet<>(iflowSearchQuery.names());

        if (requestedNames.isEmpty()) {
            return List.of();
        }

        List<NameSuggestion> candidates = new ArrayList<>();
        for (String name : requestedNames) {
            try {
                IflowSuggestionSearchCriteria iflowSuggestionSearchCriteria = createIflowSuggestionSearchCriteria(trackedObjectSearchCriteria, name);
                List<IflowSuggestionInfo> projections = trackedObjectSearchService
                    .findIflowsSuggestions(iflowSuggestionSearchCriteria, batchMode);

                log.debug("#findFuzzyNameCandidates: requestedName={}, suggestions (count)={}, organizationId={}", name, projections.size(), organizationId);

                for (IflowSuggestionInfo projection : projections) {
                    // The suggestion criteria carry no agent filter, so the agent scope is applied
                    // here. The kept entries are the ones whose system name can be filled in.
                    if (!agentIdToSystemId.containsKey(projection.getAgentId())) {
                        continue;
                    }
                    candidates.add(
                        NameSuggestion.builder()
                            .id(projection.getId())
                            .name(projection.getName())
                            .packageName(projection.getSwcName())
                            .agentId(projection.getAgentId())
                            .agentSystemName(agentIdToSystemId.get(projection.getAgentId()))
                            .build()
                    );
                }
            } catch (Exception exception) {
                log.warn(
                    "Failed to resolve fuzzy name candidates for name={} organizationId={}: {}",
                    name,
                    organizationId,
                    exception.getMessage()
                );
            }
        }

        log.debug("#findFuzzyNameCandidates: candidates (count)={}", candidates.size());
        return candidates;
    }

    /**
     * Copies the organization, object types, tracked object ids and last-change date from the
     * search criteria, turning empty lists into null. Names and package names are not copied, and
     * the similarity threshold is fixed.
     */
    private static IflowSuggestionSearchCriteria createIflowSuggestionSearchCriteria(TrackedObjectSearchCriteria trackedObjectSearchCriteria, String name) {
        IflowSuggestionSearchCriteria iflowSuggestionSearchCriteria = new IflowSuggestionSearchCriteria(trackedObjectSearchCriteria.getOrganizationId());
        iflowSuggestionSearchCriteria.setName(name);
        iflowSuggestionSearchCriteria.setSimilarityThreshold(0.3);
        iflowSuggestionSearchCriteria.setLimit(RESULTS_LIMIT);
        iflowSuggestionSearchCriteria.setObjectTypes(CollectionUtils.isEmpty(trackedObjectSearchCriteria.getObjectTypes()) ? null : trackedObjectSearchCriteria.getObjectTypes());
        // These may already be the semantic-filtered ids, so suggestions stay inside the semantic
        // matches.
        iflowSuggestionSearchCriteria.setTrackedObjectIds(CollectionUtils.isEmpty(trackedObjectSearchCriteria.getTrackedObjectIds()) ? null : trackedObjectSearchCriteria.getTrackedObjectIds());
        iflowSuggestionSearchCriteria.setFromLastChangeDate(trackedObjectSearchCriteria.getFromLastChangeDate());
        return iflowSuggestionSearchCriteria;
    }

    /**
     * Runs in two phases. First it loads stored documentation in one batch per agent. Then it
     * resolves the rest concurrently, each on its own future. Objects whose future did not finish
     * normally before the deadline get no entry, which mapToResult treats the same as no
     * description.
     */
    private Map<String, String> resolveDescriptions(List<TrackedObject> trackedObjects, String organizationId, boolean batchMode) {
        Map<String, String> resolved = new HashMap<>();

        List<TrackedObject> trackedObjectsWithoutDocumentation = new ArrayList<>();

        // groupingBy rejects null keys, so every object needs an agent id here.
        Map<String, List<TrackedObject>> trackedObjectsByAgentId = trackedObjects.stream()
            .collect(Collectors.groupingBy(TrackedObject::getAgentId));

        for (Map.Entry<String, List<TrackedObject>> agentEntry : trackedObjectsByAgentId.entrySet()) {
            String agentId = agentEntry.getKey();

            List<String> trackedObjectIds = agentEntry.getValue().stream().map(TrackedObject::getId).toList();
            // Collectors.toMap throws on duplicate keys, so the service must return at most one
            // documentation per tracked object id.
            Map<String, IflowDocumentation> documentationByTrackedObjectId = iflowDocumentationService
                .getDocumentations(trackedObjectIds, agentId, organizationId)
                .stream().collect(Collectors.toMap(IflowDocumentation::getTrackedObjectId, Function.identity()));

            for (TrackedObject trackedObject : agentEntry.getValue()) {
                IflowDocumentation existing = documentationByTrackedObjectId.get(trackedObject.getId());
                // Only completed documentation with non-blank text counts. Other statuses fall
                // through to the generation path.
                if (existing != null && existing.getStatus() == IflowDocumentationStatus.COMPLETED
                    && StringUtils.isNotBlank(existing.getDocumentationText())) {
                    resolved.put(trackedObject.getId(), existing.getDocumentationText());
                } else {
                    trackedObjectsWithoutDocumentation.add(trackedObject);
                }
            }
        }

        if (trackedObjectsWithoutDocumentation.isEmpty()) {
            return resolved;
        }

        Map<String, CompletableFuture<String>> futures = new HashMap<>();
        for (TrackedObject trackedObject : trackedObjectsWithoutDocumentation) {
            // supplyAsync without an executor runs on the common fork-join pool. Each task catches
            // its own exceptions and returns null, so failures do not stop the other tasks.
            futures.put(trackedObject.getId(), CompletableFuture.supplyAsync(() -> resolveDescription(trackedObject, organizationId, batchMode)));
        }

        CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.values().toArray(new CompletableFuture[0]));
        try {
            // Waits for all tasks together. Whichever of the three exceptions below occurs, the
            // harvesting loop still collects every future that has already finished normally.
            allFutures.get(DESCRIPTION_RESOLVE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            log.warn("#resolveDescriptions: timed out after {} seconds", DESCRIPTION_RESOLVE_TIMEOUT_SECONDS);
            allFutures.cancel(true);
        } catch (ExecutionException e) {
            log.warn("#resolveDescriptions: execution failed: {}", e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            log.warn("#resolveDescriptions: interrupted");
        }

        for (Map.Entry<String, CompletableFuture<String>> entry : futures.entrySet()) {
            // join cannot block or throw here because the future is done and did not fail. A null
            // result is stored as a null value, which reads the same as no entry.
            if (entry.getValue().isDone() && !entry.getValue().isCompletedExceptionally()) {
                resolved.put(entry.getKey(), entry.getValue().join());
            }
        }

        return resolved;
    }

    /**
     * Checks stored documentation again, triggers generation only when no usable text exists, and
     * then reads the stored result back. Any exception becomes a null description, so one object's
     * failure never fails the search.
     */
    private String resolveDescription(TrackedObject trackedObject, String organizationId, boolean batchMode) {
        String trackedObjectId = trackedObject.getId();
        String agentId = trackedObject.getAgentId();
        try {
            IflowDocumentation existing = iflowDocumentationService.getDocumentation(trackedObjectId, agentId, organizationId);
            if (existing != null && existing.getStatus() == IflowDocumentationStatus.COMPLETED
                && StringUtils.isNotBlank(existing.getDocumentationText())) {
                return existing.getDocumentationText();
            }

            iflowDocumentationService.generateAndStoreDocumentation(
                new GenerateDocumentationRequest(trackedObjectId, agentId, false, false, false),
                organizationId,
                batchMode
            );

            IflowDocumentation generated = iflowDocumentationService.getDocumentation(trackedObjectId, agentId, organizationId);
            // After generation only the text is checked, not the status, so any non-blank stored
            // text is returned.
            if (generated == null || !StringUtils.isNotBlank(generated.getDocumentationText())) {
                return null;
            }
            return generated.getDocumentationText();
        } catch (Exception exception) {
            log.warn(
                "Failed to resolve documentation for trackedObjectId={} agentId={} organizationId={}: {}",
                trackedObjectId,
                agentId,
                organizationId,
                exception.getMessage()
            );
            return null;
        }
    }

    /**
     * Expects the deserialized additional data and both of its metadata lists to be present.
     * Receivers carry only component type and URL, while senders also carry system and name.
     */
    private IflowSearchResult mapToResult(TrackedObject trackedObject, String description, Map<String, String> agentIdToSystemId) {
        Date lastChangeDate = trackedObject.getLastChangeDate();
        TrackedObject.AdditionalData additionalData = trackedObject.getDeserializedAdditionalData();

        List<IflowSearchResult.Sender> senders = new ArrayList<>();
        for (SenderMetadata sender : additionalData.getSenderMetadataList()) {
            senders.add(
                IflowSearchResult.Sender.builder()
                    .system(sender.getSystem())
                    .name(sender.getName())
                    .componentType(sender.getComponentType())
                    .url(sender.getUrl())
                    .build()
            );
        }

        List<IflowSearchResult.Receiver> receivers = new ArrayList<>();
        for (ReceiverMetadata receiver : additionalData.getReceiverMetadataList()) {
            receivers.add(
                IflowSearchResult.Receiver.builder()
                    .componentType(receiver.getComponentType())
                    .url(receiver.getUrl())
                    .build()
            );
        }

        // Null when the object's agent is not in the scope map, which can happen only after the
        // unfiltered zero-agent search.
        String agentSystemName = agentIdToSystemId.get(trackedObject.getAgentId());

        // Prefixes the text with a header; for example, name OrderSync, agent PRD and text T give
        // "iFlow: OrderSync | Agent: PRD", a platform line separator, then T. Blank or null
        // descriptions are passed through unchanged.
        String annotatedDescription = StringUtils.isNotBlank(description)
            ? String.format("iFlow: %s | Agent: %s%n%s", trackedObject.getName(), agentSystemName, description)
            : description;

        return IflowSearchResult.builder()
            .id(trackedObject.getId())
            .name(trackedObject.getName())
            .displayedName(trackedObject.getDisplayedName())
            .packageName(trackedObject.getSwcName())
            .version(trackedObject.getVersion())
            .lastChangeDate(lastChangeDate)
            .agentId(trackedObject.getAgentId())
            .agentSystemName(agentSystemName)
            .runtimeStatus(additionalData.getRuntimeStatus())
            .description(annotatedDescription)
            .senders(senders)
            .receivers(receivers)
            .build();
    }

    /**
     * Builds the organization-wide scope of all CPI agents, keyed by agent id in search order. If
     * two agents share an id, the first is kept.
     */
    private Map<String, String> retrieveCpiAgentIdToSystemIdMap(String organization, boolean batchMode) {
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organization);
        agentSearchCriteria.setPlatforms(List.of(Platform.CPI));
        List<Agent> agents = agentSearchService.searchByCriteria(agentSearchCriteria, batchMode);
        return agents.stream()
            .collect(Collectors.toMap(
                AbstractEntity::getId,
                Agent::getSystemId,
                (left, right) -> left,
                LinkedHashMap::new
            ));
    }

    /**
     * Order of precedence: an explicit agent id, then the first CPI agent whose system id matches
     * the name, then every CPI agent of the organization. An unknown id or name quietly widens the
     * scope instead of failing. Map.of rejects nulls, so a matched agent must have a system id.
     */
    private Map<String, String> resolveAgentIdToSystemId(String agentSystemName, String agentId, String organizationId, boolean batchMode) {
        if (StringUtils.isNotBlank(agentId)) {
            // This lookup does not filter by platform, unlike the two lookups below.
            Agent agent = agentSearchService
                .getById(agentId, organizationId, batchMode);
            if (agent != null) {
                return Map.of(agent.getId(), agent.getSystemId());
            }
            log.debug("#resolveAgentIdToSystemId: agent not found by agentId={}, falling back", agentId);
        }

        if (StringUtils.isNotBlank(agentSystemName)) {
            AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
            agentSearchCriteria.setPlatforms(List.of(Platform.CPI));
            agentSearchCriteria.setAgentSystemIds(List.of(agentSystemName));
            List<Agent> agents = agentSearchService.searchByCriteria(agentSearchCriteria, batchMode);
            if (!agents.isEmpty()) {
                Agent agent = agents.getFirst();
                return Map.of(agent.getId(), agent.getSystemId());
            }
            log.debug("#resolveAgentIdToSystemId: agent not found by agentSystemName={}, falling back", agentSystemName);
        }

        return retrieveCpiAgentIdToSystemIdMap(organizationId, batchMode);
    }
}
