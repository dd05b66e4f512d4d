/*
 * Deletes tracked objects together with every row that points at them, including transport
 * configurations, tag links, name mappings, unique keys, CPI endpoints, script test cases, B2B
 * migration items, transport items, parent/child links, ticket links and payload blobs. The public
 * entry points first collect object ids, group ids and payload ids, either by agent, by group ids
 * or from a given object list. They all end in the private deleteTrackedObjectsAndRelatedObjects,
 * which removes group-scoped rows first, then object-scoped rows and the objects themselves, and
 * finally the payload blobs. Deleting a single object also relinks its previous and next versions
 * so that the version chain stays connected.
 */
package com.garravan.irt.dao.service;

import com.garravan.commons.Assert;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectNameMappingSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.projection.TrackedObjectProjectionWithAllForeignKeys;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.CpiEndpointDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.ScriptTestCaseDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.dao.dto.SearchCompositeLandscapesRequest;
import com.garravan.irt.dao.dto.UpdatedNeighbourTrackedObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.irt.common.model.enumeration.Platform.API_MANAGEMENT;
import static com.garravan.irt.common.model.enumeration.Platform.CPI;
import static com.garravan.irt.common.model.enumeration.Platform.PRO;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.API_PROXY;
import static org.apache.commons.collections4.CollectionUtils.isNotEmpty;
import static org.apache.commons.collections4.CollectionUtils.size;

@Slf4j
@Service
public class TrackedObjectDeletionService {

    /**
     * Collaborators set once by the constructor; the service keeps no other state between calls.
     */
    private final AgentDao agentDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TicketDao ticketDao;
    private final TransportConfigurationDao transportConfigurationDao;
    private final TagDao tagDao;
    private final TrackedObjectNameMappingDao trackedObjectNameMappingDao;
    private final LandscapeDao landscapeDao;
    private final CpiEndpointDao cpiEndpointDao;
    private final ScriptTestCaseDao scriptTestCaseDao;
    private final B2BMigrationItemDeletionService b2BMigrationItemDeletionService;
    private final TransportDeletionService transportDeletionService;
    private final CompositeLandscapeSearchService compositeLandscapeSearchService;
    private final TrackedObjectGroupDeletionAnalyzer trackedObjectGroupDeletionAnalyzer;

    public TrackedObjectDeletionService(
        AgentDao agentDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TrackedObjectDao trackedObjectDao,
        TicketDao ticketDao,
        TransportConfigurationDao transportConfigurationDao,
        TagDao tagDao,
        TrackedObjectNameMappingDao trackedObjectNameMappingDao,
        LandscapeDao landscapeDao,
        CpiEndpointDao cpiEndpointDao,
        ScriptTestCaseDao scriptTestCaseDao,
        B2BMigrationItemDeletionService b2BMigrationItemDeletionService,
        TransportDeletionService transportDeletionService,
        CompositeLandscapeSearchService compositeLandscapeSearchService,
        TrackedObjectGroupDeletionAnalyzer trackedObjectGroupDeletionAnalyzer
    ) {
        this.agentDao = agentDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.trackedObjectDao = trackedObjectDao;
        this.transportConfigurationDao = transportConfigurationDao;
        this.ticketDao = ticketDao;
        this.tagDao = tagDao;
        this.trackedObjectNameMappingDao = trackedObjectNameMappingDao;
        this.landscapeDao = landscapeDao;
        this.cpiEndpointDao = cpiEndpointDao;
        this.scriptTestCaseDao = scriptTestCaseDao;
        this.b2BMigrationItemDeletionService = b2BMigrationItemDeletionService;
        this.transportDeletionService = transportDeletionService;
        this.compositeLandscapeSearchService = compositeLandscapeSearchService;
        this.trackedObjectGroupDeletionAnalyzer = trackedObjectGroupDeletionAnalyzer;
    }

    /**
     * Deletes every tracked object the agent owns within the organization, with all related rows
     * and payloads, and then resets the agent's per-type last-change dates.
     */
    @Transactional
    public void deleteWithRelatingObjectsByAgentId(String agentId, String organizationId) {
        log.debug("#deleteWithRelatingObjectsByAgentId(String agentId, String organizationId): {}, {}", agentId, organizationId);
        // This local flag is used for the agent lookup and the first search, while later calls
        // pass a literal false.
        boolean batchMode = false;

        // The id is checked before the lookup and the loaded agent after it, because the agent's
        // platform, id and organization id are all read further down.
        Assert.notNull(agentId, "Agent Id must be not null!");
        Agent agent = agentDao.getById(agentId, batchMode);
        Assert.notNull(agent, String.format("Agent with id = '%s' wasn't found!", agentId));

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        // The projection carries the id, group id, payload id and internal payload id of each
        // matching object, which is all the loop below reads.
        List<TrackedObjectProjectionWithAllForeignKeys> trackedObjectProjectionWithAllForeignKeysList = trackedObjectDao.searchTrackedObjectProjectionWithAllForeignKeysByCriteria(
            trackedObjectSearchCriteria,
            batchMode
        );

        List<String> trackedObjectsIds = new ArrayList<>();
        // A set is used because many versions share one group, so each group id is passed to the
        // cleanup only once.
        Set<String> groupIds = new HashSet<>();
        List<String> payloadIds = new ArrayList<>();

        // Both payload references are collected whenever they are non-null, with no check for
        // payloads shared with objects outside this agent.
        for (TrackedObjectProjectionWithAllForeignKeys trackedObjectProjectionWithAllForeignKeys : trackedObjectProjectionWithAllForeignKeysList) {
            trackedObjectsIds.add(trackedObjectProjectionWithAllForeignKeys.getId());
            groupIds.add(trackedObjectProjectionWithAllForeignKeys.getGroupId());
            if (trackedObjectProjectionWithAllForeignKeys.getPayloadId() != null) {
                payloadIds.add(trackedObjectProjectionWithAllForeignKeys.getPayloadId());
            }
            if (trackedObjectProjectionWithAllForeignKeys.getInternalPayloadId() != null) {
                payloadIds.add(trackedObjectProjectionWithAllForeignKeys.getInternalPayloadId());
            }
        }

        // API proxy archive ids are kept inside the object's deserialized additional data rather
        // than as payload columns, so for API Management agents a second search collects them from
        // the API_PROXY objects.
        if (agent.getPlatform().equals(API_MANAGEMENT)) {
            trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(API_PROXY));
            trackedObjectSearchCriteria.setAgentId(agent.getId());
            List<TrackedObject> apiProxies = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);
            for (TrackedObject apiProxy : apiProxies) {
                if (apiProxy.getDeserializedAdditionalData().getApiProxyArchiveId() != null) {
                    payloadIds.add(apiProxy.getDeserializedAdditionalData().getApiProxyArchiveId());
                }
            }
        }

        // Every group that was seen goes to the cleanup without the emptiness check used in the
        // list-based path, and the organization comes from the stored agent rather than from the
        // parameter.
        deleteTrackedObjectsAndRelatedObjects(trackedObjectsIds, new ArrayList<>(groupIds), payloadIds, agent.getOrganizationId(), false);

        // The map is cleared on the deserialized view, which is then serialized back before the
        // update, because otherwise the saved agent would still carry the old dates.
        agent.getDeserializedAdditionalData().clearLastChangeDateByObjectTypeMap();
        agent.serializeAdditionalData();
        agentDao.update(agent, false);
    }

    /**
     * Deletes every version in the given groups. Because whole groups go, there are no surviving
     * neighbours to relink.
     */
    @Transactional
    public void deleteTrackedObjectsWithRelatedObjectsByGroupIds(List<String> trackedObjectGroupIds, String organizationId, boolean batchMode) {
        log.debug(
            "#deleteTrackedObjectsWithRelatedObjectsByIds(List<String> trackedObjectGroupIds, String organizationId, boolean batchMode): {}, {}, {}",
            trackedObjectGroupIds,
            organizationId,
            batchMode
        );

        // An empty group id list is rejected with an IllegalArgumentException before any search
        // runs.
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, false, "");
        validator.requireCollectionIsNotEmpty(trackedObjectGroupIds, "Tracked object ids list must be not empty");

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(organizationId)
                                                                                             .groupIds(trackedObjectGroupIds)
                                                                                             .build();

        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        deleteTrackedObjectsWithRelatedObjectsWithoutRewiringNeighbours(trackedObjects, organizationId, batchMode);
    }

    /**
     * Deletes the given objects and their dependent rows without touching the previous/next
     * pointers of versions that are not in the list. Group-scoped rows are removed only for groups
     * that end up empty.
     */
    @Transactional
    public void deleteTrackedObjectsWithRelatedObjectsWithoutRewiringNeighbours(List<TrackedObject> trackedObjects, String organizationId, boolean batchMode) {
        log.debug(
            "#deleteTrackedObjectsVersionsWithRelatedObjects(List<TrackedObject> trackedObjects, String organizationId). "
                + "trackedObjects size: {}, {}",
            size(trackedObjects),
            organizationId
        );
        List<String> trackedObjectsIds = new ArrayList<>();
        Set<String> groupIdsOfObjectsToDelete = new HashSet<>();
        List<String> payloadIds = new ArrayList<>();
        // These are payload ids of parent or child object types, which other tracked objects may
        // also reference. They are only deleted if no object outside this deletion still uses
        // them.
        Set<String> sharedPayloadIds = new HashSet<>();

        // The candidate types are all parent and child object types together.
        List<TrackedObjectType> objectTypesWithSharedPayloads = new ArrayList();
        objectTypesWithSharedPayloads.addAll(TrackedObjectType.getParentObjectTypes());
        objectTypesWithSharedPayloads.addAll(TrackedObjectType.getChildObjectTypes());

        for (TrackedObject trackedObject : trackedObjects) {
            trackedObjectsIds.add(trackedObject.getId());
            groupIdsOfObjectsToDelete.add(trackedObject.getGroupId());

            // An object of another type has its payload queued for deletion directly. An object of
            // a parent or child type only adds its payload to the candidate set. The internal
            // payload and the API proxy archive below are always queued.
            if (trackedObject.getPayloadId() != null && !objectTypesWithSharedPayloads.contains(trackedObject.getObjectType())) {
                payloadIds.add(trackedObject.getPayloadId());
            } else if (trackedObject.getPayloadId() != null && objectTypesWithSharedPayloads.contains(trackedObject.getObjectType())) {
                sharedPayloadIds.add(trackedObject.getPayloadId());
            }

            if (trackedObject.getInternalPayloadId() != null) {
                payloadIds.add(trackedObject.getInternalPayloadId());
            }

            if (trackedObject.getDeserializedAdditionalData().getApiProxyArchiveId() != null) {
                payloadIds.add(trackedObject.getDeserializedAdditionalData().getApiProxyArchiveId());
            }
        }

        // This loads every object in the organization that references a candidate payload. For
        // example, with candidates {P1, P2}, where P1 is used by deleted object A and kept object
        // B, and P2 only by deleted object C, the loop drops P1 and P2 is deleted.
        List<TrackedObject> trackedObjectsWithSharedPayloads = trackedObjectDao.getTrackedObjectsByPayloadIds(
            organizationId,
            new ArrayList(sharedPayloadIds),
            batchMode
        );

        // shared payloads still referenced by some tracked object outside this deletion are kept
        for (TrackedObject trackedObject : trackedObjectsWithSharedPayloads) {
            if (!trackedObjectsIds.contains(trackedObject.getId())) {
                sharedPayloadIds.remove(trackedObject.getPayloadId());
            }
        }
        // What is left in sharedPayloadIds here is referenced by no tracked object outside this
        // deletion, so it is deleted with the rest.
        payloadIds.addAll(sharedPayloadIds);

        // This returns only those groups that would have no objects left once these ids are gone.
        // For example, deleting v2 from group G holding v1, v2 and v3 leaves G out of the list, so
        // G keeps its tags, transport configurations and name mappings.
        List<String> groupIdsBecomingEmpty = trackedObjectGroupDeletionAnalyzer.findGroupIdsBecomingEmptyAfterDeletion(
            groupIdsOfObjectsToDelete,
            trackedObjectsIds,
            organizationId,
            batchMode
        );

        deleteTrackedObjectsAndRelatedObjects(trackedObjectsIds, groupIdsBecomingEmpty, payloadIds, organizationId, batchMode);
    }

    /**
     * Deletes one object after linking its previous and next versions to each other. It returns
     * the neighbours that were updated so the caller can use the saved state.
     */
    @Transactional
    public UpdatedNeighbourTrackedObjects deleteTrackedObjectWithRelatedObjectsAndRewiringNeighbours(
        TrackedObject trackedObject,
        String organizationId,
        boolean batchMode
    ) {
        log.debug(
            "#deleteTrackedObjectWithRelatedObjectsAndRewiringNeighbours(TrackedObject trackedObject, String organizationId). "
                + "trackedObject {}, organizationId {}",
            trackedObject,
            organizationId
        );

        // The neighbours are found among the versions of the same group by matching their ids
        // against the object's previous and next version ids.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setGroupIds(Collections.singletonList(trackedObject.getGroupId()));
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        Optional<TrackedObject> nextTrackedObject = trackedObjects.stream()
                                                                  .filter(trackedObjectToUpdate -> trackedObjectToUpdate.getId()
                                                                                                                        .equals(trackedObject.getNextVersionId()))
                                                                  .findFirst();
        Optional<TrackedObject> previousTrackedObject = trackedObjects.stream()
                                                                      .filter(trackedObjectToUpdate -> trackedObjectToUpdate.getId()
                                                                                                                            .equals(trackedObject.getPreviousVersionId()))
                                                                      .findFirst();
        // For a chain v1 <-> v2 <-> v3, deleting v2 makes v3 point back to v1 and v1 point forward
        // to v3, and both are saved.
        if (nextTrackedObject.isPresent() && previousTrackedObject.isPresent()) {
            nextTrackedObject.get().setPreviousVersionId(previousTrackedObject.get().getId());
            previousTrackedObject.get().setNextVersionId(nextTrackedObject.get().getId());
            trackedObjectDao.update(nextTrackedObject.get(), batchMode);
            trackedObjectDao.update(previousTrackedObject.get(), batchMode);
        } else if (nextTrackedObject.isPresent()) {
            nextTrackedObject.get().setPreviousVersionId(null);
            trackedObjectDao.update(nextTrackedObject.get(), batchMode);
        } else if (previousTrackedObject.isPresent()) {
            previousTrackedObject.get().setNextVersionId(null);
            trackedObjectDao.update(previousTrackedObject.get(), batchMode);
        }
        // Rewiring has to happen before this call, because the cleanup nulls the deleted object's
        // own pointers and then removes it.
        deleteTrackedObjectsWithRelatedObjectsWithoutRewiringNeighbours(Collections.singletonList(trackedObject), organizationId, batchMode);
        // The boolean constructor is used when the object had no neighbour at all. Otherwise both
        // neighbours are passed, and either of them may be null.
        if (!nextTrackedObject.isPresent() && !previousTrackedObject.isPresent()) {
            return new UpdatedNeighbourTrackedObjects(true);
        } else {
            TrackedObject nextNeighbourTrackedObject = nextTrackedObject.orElse(null);
            TrackedObject previoustNeighbourTrackedObject = previousTrackedObject.orElse(null);
            return new UpdatedNeighbourTrackedObjects(nextNeighbourTrackedObject, previoustNeighbourTrackedObject);
        }
    }

    /**
     * Each block runs only for a non-empty list, so passing an empty group list, as happens when
     * no group becomes empty, skips all group-scoped cleanup. The order matters: the blocks run
     * groups, then objects, then payloads.
     */
    private void deleteTrackedObjectsAndRelatedObjects(
        List<String> trackedObjectIds,
        List<String> groupIds,
        List<String> payloadIds,
        String organizationId,
        boolean batchMode
    ) {
        // Rows keyed by group id are removed first. The name mapping step runs before the unique
        // keys are deleted.
        if (isNotEmpty(groupIds)) {
            transportConfigurationDao.deleteByTrackedObjectGroupIds(groupIds, batchMode);
            tagDao.deleteTagToTrackedObjectGroupLinksByGroupIds(groupIds, batchMode);
            deleteTrackedObjectNameMappingsRelatedToObjectGroupIds(groupIds, organizationId, batchMode);
            trackedObjectDao.deleteTrackedObjectUniqueKeysByGroupIds(groupIds, batchMode);
            cpiEndpointDao.deleteByTrackedObjectGroupIds(groupIds, batchMode);
            scriptTestCaseDao.deleteByTrackedObjectGroupIds(groupIds, batchMode);
            b2BMigrationItemDeletionService.deleteByTrackedObjectGroupIds(groupIds, organizationId);
        }
        // Transport items, parent/child links and ticket links referencing the objects are removed
        // before the objects themselves. The previous/next pointers among the listed objects are
        // also nulled first, so that objects in the set that point at each other do not get in the
        // way of deleteByIds.
        if (isNotEmpty(trackedObjectIds)) {
            transportDeletionService.deleteTransportItemsByTrackedObjectIds(trackedObjectIds, batchMode);
            trackedObjectDao.deleteTrackedObjectLinksByChildIds(trackedObjectIds, batchMode);
            trackedObjectDao.deleteTrackedObjectLinksByParentIds(trackedObjectIds, batchMode);
            ticketDao.deleteLinksOnTrackedObjectsByTrackedObjectIds(trackedObjectIds, batchMode);
            trackedObjectDao.setNullPreviousVersionIdAndNextVersionId(trackedObjectIds, batchMode);
            trackedObjectDao.deleteByIds(trackedObjectIds, batchMode);
        }
        // Blobs go last, once no object in the deletion still references them.
        if (isNotEmpty(payloadIds)) {
            blobStoreEntryDao.deleteByIds(payloadIds, batchMode);
        }
    }

    /**
     * Handles the name mappings of the given groups per platform and then detaches whatever
     * mappings remain. It is public and does not delete any tracked object.
     */
    public void deleteTrackedObjectNameMappingsRelatedToObjectGroupIds(List<String> trackedObjectGroupIds, String organizationId, boolean batchMode) {
        log.debug(
            "#handleTrackedObjectGroupsDeletion(List<String> trackedObjectGroupIds, String organizationId, boolean batchMode): {}, {}, {}",
            trackedObjectGroupIds,
            organizationId,
            batchMode
        );
        deleteTrackedObjectNameMappingsForCpiAndApiMgmt(trackedObjectGroupIds, organizationId, batchMode);
        deleteTrackedObjectNameMappingsForPro(trackedObjectGroupIds, organizationId, batchMode);
        // Mappings not removed by the two platform steps keep their rows but lose their group id.
        trackedObjectNameMappingDao.setGroupIdNullByTrackedObjectGroupIdsAndOrganizationId(trackedObjectGroupIds, organizationId, batchMode);
    }

    private void deleteTrackedObjectNameMappingsForCpiAndApiMgmt(
        List<String> trackedObjectGroupIds,
        String organizationId,
        boolean batchMode
    ) {
        // Archived landscapes are included so that mappings which point at landscapes no longer
        // active are also found.
        SearchCompositeLandscapesRequest searchCompositeLandscapesRequest = new SearchCompositeLandscapesRequest();
        searchCompositeLandscapesRequest.setPlatforms(Arrays.asList(CPI, API_MANAGEMENT));
        searchCompositeLandscapesRequest.setIncludeArchivedLandscapes(true);

        List<CompositeLandscape> compositeLandscapes = compositeLandscapeSearchService.searchCompositeLandscapes(
            searchCompositeLandscapesRequest,
            organizationId,
            batchMode
        );
        // Only the first landscape of each composite landscape is read, so every composite
        // landscape returned must hold at least one landscape.
        List<String> sourceLandscapeItemIds = compositeLandscapes.stream()
                                                                 .map(compositeLandscape -> compositeLandscape.getLandscapes()
                                                                                                              .get(0))
                                                                 .map(Landscape::getSourceLandscapeItemId)
                                                                 .collect(Collectors.toList());
        // The chains are removed by matching both these source landscape item ids and the given
        // group ids.
        trackedObjectNameMappingDao.deleteChainsByLandscapeItemIdsAndGroupIds(sourceLandscapeItemIds, trackedObjectGroupIds, batchMode);
    }

    /**
     * For PRO, mappings are removed through their correlation id rather than by landscape and
     * group directly.
     */
    private void deleteTrackedObjectNameMappingsForPro(List<String> trackedObjectGroupIds, String organizationId, boolean batchMode) {
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setPlatforms(Collections.singletonList(PRO));
        List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);

        List<String> proSourceLandscapeItemIds = landscapes.stream()
                                                           .map(Landscape::getSourceLandscapeItemId)
                                                           .collect(Collectors.toList());

        // The search finds only source-side mappings of the given groups that lie in PRO
        // landscapes.
        List<TrackedObjectNameMapping> trackedObjectNameMappings = trackedObjectNameMappingDao.searchByCriteria(
            TrackedObjectNameMappingSearchCriteria.builder(organizationId)
                                                  .trackedObjectGroupIds(trackedObjectGroupIds)
                                                  .landscapeItemIds(proSourceLandscapeItemIds)
                                                  .source(true)
                                                  .build(),
            batchMode
        );

        List<String> correlationIdsOfGroupsToDelete = trackedObjectNameMappings.stream()
                                                                               .map(TrackedObjectNameMapping::getCorrelationId)
                                                                               .collect(Collectors.toList());

        // Every mapping sharing a correlation id with a matched source mapping is deleted, not
        // just the source mapping itself.
        trackedObjectNameMappingDao.deleteByCorrelationIds(correlationIdsOfGroupsToDelete, batchMode);
    }

}
