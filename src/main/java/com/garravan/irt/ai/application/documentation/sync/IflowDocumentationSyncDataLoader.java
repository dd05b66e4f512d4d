/*
 * Builds the work lists for one agent's documentation sync inside read-only transactions. It loads
 * tracked objects that have no documentation, documentations in FAILED or PENDING status, and
 * documentations without an embedding, with each query capped at the batch limit. Documentation
 * rows carry only a tracked object id, so tracked object short info is fetched in one bulk lookup.
 * That lookup supplies display names and the SWC name and object name used in scope checks. Scope
 * filtering runs only when the agent's additional data has active filters; otherwise the lists are
 * returned exactly as loaded.
 */
package com.garravan.irt.ai.application.documentation.sync;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.dao.daowrapper.IflowDocumentationDao;
import com.garravan.irt.dao.daowrapper.IflowDocumentationEmbeddingDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.service.iflowdocumentation.IflowDocumentationScopeFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Loads tracked objects and documentations that need documentation sync, applying
 * the agent's scope filters, and locates documentations that don't have embeddings yet.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IflowDocumentationSyncDataLoader {

    /**
     * Limit passed to every DAO query, so one run sees at most 5,000 tracked objects without
     * documentation plus 5,000 FAILED/PENDING documentations, or 5,000 documentations without
     * embeddings; rows beyond that are not loaded in this run.
     */
    private static final int SYNC_BATCH_LIMIT = 5_000;

    private final IflowDocumentationDao iflowDocumentationDao;
    private final IflowDocumentationEmbeddingDao iflowDocumentationEmbeddingDao;
    private final TrackedObjectDao trackedObjectDao;

    /**
     * Loads tracked objects without documentations and failed/pending documentations
     * for the agent (up to {@code SYNC_BATCH_LIMIT} each), applying the agent's scope filters.
     *
     * @param agentId agent id
     * @param organizationId organization id
     * @param additionalData agent additional data with scope filters
     * @return sync input with filtered tracked objects and documentations to regenerate
     */
    @Transactional(readOnly = true)
    public DocumentationSyncInput loadDocumentationSyncInput(String agentId,
                                                             String organizationId,
                                                             Agent.AdditionalData additionalData) {
        log.debug("#loadDocumentationSyncInput agentId={} organizationId={}", agentId, organizationId);

        // Loaded before any scope filtering so that their names can go into the lookup map whether
        // or not they stay in scope.
        List<TrackedObjectShortInfo> trackedObjectsWithoutDocs =
            iflowDocumentationDao.findTrackedObjectsWithoutDocumentation(SYNC_BATCH_LIMIT, agentId, organizationId);

        List<IflowDocumentation> documentationsToRegenerate =
            iflowDocumentationDao.findByStatuses(
                List.of(IflowDocumentationStatus.FAILED, IflowDocumentationStatus.PENDING),
                SYNC_BATCH_LIMIT,
                agentId,
                organizationId
            );

        log.debug("#loadDocumentationSyncInput agentId={} trackedObjectsWithoutDocs={} documentationsToRegenerate={}",
            agentId, trackedObjectsWithoutDocs.size(), documentationsToRegenerate.size());

        // Build name lookup map from all tracked objects (without docs + to regenerate)
        Map<String, String> trackedObjectIdToName = new HashMap<>();
        for (TrackedObjectShortInfo trackedObjectShortInfo : trackedObjectsWithoutDocs) {
            trackedObjectIdToName.put(trackedObjectShortInfo.getId(), trackedObjectShortInfo.getName());
        }

        // Documentations hold only a tracked object id, so their short infos are fetched in one
        // batch here; the same map is reused below for the scope check instead of querying again.
        Map<String, TrackedObjectShortInfo> idToTrackedObjectShortInfo = loadShortInfoMap(
            documentationsToRegenerate.stream().map(IflowDocumentation::getTrackedObjectId).toList()
        );

        // Runs after the names of objects without documentation are stored, so for an id present
        // in both sources the name from this short info lookup is the one kept.
        for (TrackedObjectShortInfo trackedObjectShortInfo : idToTrackedObjectShortInfo.values()) {
            trackedObjectIdToName.put(trackedObjectShortInfo.getId(), trackedObjectShortInfo.getName());
        }

        // Apply filtering only if agent has active scope filters
        if (!IflowDocumentationScopeFilter.hasActiveFilters(additionalData)) {
            log.debug("#loadDocumentationSyncInput agentId={} no active scope filters - returning unfiltered input", agentId);
            return new DocumentationSyncInput(trackedObjectsWithoutDocs, documentationsToRegenerate, trackedObjectIdToName);
        }

        // Tracked objects without documentation already carry their SWC name and name, so they can
        // be checked directly without the short info map.
        List<TrackedObjectShortInfo> filteredTrackedObjects = trackedObjectsWithoutDocs.stream()
            .filter(shortInfo -> IflowDocumentationScopeFilter.isInScope(shortInfo.getSwcName(), shortInfo.getName(), additionalData))
            .toList();

        List<IflowDocumentation> filteredDocumentationsToRegenerate = new ArrayList<>();

        for (IflowDocumentation iflowDocumentation : documentationsToRegenerate) {
            TrackedObjectShortInfo trackedObjectShortInfo = idToTrackedObjectShortInfo.get(iflowDocumentation.getTrackedObjectId());

            // A documentation whose tracked object returned no short info is dropped here because
            // its scope cannot be checked, whereas the unfiltered path above keeps it.
            if (trackedObjectShortInfo != null
                && IflowDocumentationScopeFilter.isInScope(trackedObjectShortInfo.getSwcName(), trackedObjectShortInfo.getName(), additionalData)) {
                filteredDocumentationsToRegenerate.add(iflowDocumentation);
            }
        }

        log.debug("#loadDocumentationSyncInput agentId={} after scope filtering filteredTrackedObjects={} filteredDocumentationsToRegenerate={}",
            agentId, filteredTrackedObjects.size(), filteredDocumentationsToRegenerate.size());

        // The name map is built from the unfiltered lists, so it can still hold names for objects
        // removed by the scope filter; callers only look up ids they actually process.
        return new DocumentationSyncInput(filteredTrackedObjects, filteredDocumentationsToRegenerate, trackedObjectIdToName);
    }

    /**
     * Loads documentations that do not yet have embeddings,
     * applying the agent's scope filters.
     *
     * @param agentId agent id
     * @param organizationId organization id
     * @param additionalData agent additional data with scope filters
     * @return list of filtered documentations needing embedding
     */
    @Transactional(readOnly = true)
    public List<IflowDocumentation> loadDocumentationsNeedingEmbedding(
        String agentId,
        String organizationId,
        Agent.AdditionalData additionalData
    ) {
        List<IflowDocumentation> documentations = iflowDocumentationEmbeddingDao.findDocumentationsWithoutEmbedding(
            SYNC_BATCH_LIMIT,
            agentId,
            organizationId
        );

        // Without active filters the list is returned as loaded, and no short info lookup is made.
        if (!IflowDocumentationScopeFilter.hasActiveFilters(additionalData)) {
            return documentations;
        }

        Map<String, TrackedObjectShortInfo> idToShortInfo = loadShortInfoMap(
            documentations.stream().map(IflowDocumentation::getTrackedObjectId).toList()
        );

        return documentations.stream()
            .filter(iflowDocumentation -> {
                TrackedObjectShortInfo trackedObjectShortInfo = idToShortInfo.get(iflowDocumentation.getTrackedObjectId());
                // Same rule as in the generation path: a missing short info counts as out of
                // scope.
                return trackedObjectShortInfo != null
                    && IflowDocumentationScopeFilter.isInScope(trackedObjectShortInfo.getSwcName(), trackedObjectShortInfo.getName(), additionalData);
            })
            .toList();
    }

    /**
     * Maps each tracked object id to its short info through one DAO call; ids the DAO does not
     * return are simply absent, and duplicate ids keep the first entry so Collectors.toMap does
     * not throw on a repeated key.
     */
    private Map<String, TrackedObjectShortInfo> loadShortInfoMap(List<String> trackedObjectIds) {
        // An empty id list returns an immutable empty map without querying the DAO.
        if (trackedObjectIds.isEmpty()) {
            return Map.of();
        }

        List<TrackedObjectShortInfo> shortInfoList = this.trackedObjectDao.getTrackedObjectShortInfoListByIds(trackedObjectIds);

        return shortInfoList.stream().collect(Collectors.toMap(
            GeneralShortInfo::getId,
            Function.identity(),
            (first, second) -> first
        ));
    }
}
