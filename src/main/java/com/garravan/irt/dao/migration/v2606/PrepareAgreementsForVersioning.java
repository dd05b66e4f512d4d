/*
 * Reshapes an organization's CLOUD_AGREEMENT tracked objects for versioning.
 * processForOrganization splits the search result into latest versions (not deleted, no next
 * version) and the rest, then loads the latest versions' payloads in one blob store query. It
 * rewrites each latest version: the old external id moves to externalVersionId, and the payload's
 * versionInfo.versionGroup, or else the old name, becomes the external id and name. Latest
 * versions are grouped by agent id and version group. Groups that span several group ids are
 * merged onto one, together with their tag, ticket, name-mapping and B2B migration records, and
 * only after that are the remaining versions deleted.
 */
package com.garravan.irt.dao.migration.v2606;

import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.B2BMigrationItemDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.migration.DataMigration;
import com.garravan.irt.dao.service.TrackedObjectDeletionService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * Prepares agreement tracked objects for version-aware processing.
 * <p>
 * Latest not deleted agreements stay in the application and receive the version-group id as object id and name,
 * while version-specific object id is moved to externalVersionId. All non-latest and deleted agreement tracked objects are removed
 * together with their related objects without rewiring neighbours.
 */
@Slf4j
@Service
public class PrepareAgreementsForVersioning extends DataMigration {

    /**
     * Name handed to the DataMigration base through the getPropertyName override.
     */
    private static final String PROPERTY_NAME = "agreementsArePreparedForVersioning";

    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectDeletionService trackedObjectDeletionService;
    private final BlobStoreEntryDao blobStoreEntryDao;
    /**
     * The jsonObjectMapper bean, used here only to read the versionInfo block of agreement
     * payloads.
     */
    private final ObjectMapper objectMapper;
    private final TagDao tagDao;
    private final TicketDao ticketDao;
    private final B2BMigrationItemDao b2BMigrationItemDao;

    public PrepareAgreementsForVersioning(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        TrackedObjectDao trackedObjectDao,
        TrackedObjectDeletionService trackedObjectDeletionService,
        BlobStoreEntryDao blobStoreEntryDao,
        @Qualifier("jsonObjectMapper") ObjectMapper objectMapper,
        TagDao tagDao,
        TicketDao ticketDao,
        B2BMigrationItemDao b2BMigrationItemDao
    ) {
        // Transaction manager, organization and property DAOs and the irt.deployment-type value go
        // unchanged to the base class.
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.trackedObjectDao = trackedObjectDao;
        this.trackedObjectDeletionService = trackedObjectDeletionService;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.objectMapper = objectMapper;
        this.tagDao = tagDao;
        this.ticketDao = ticketDao;
        this.b2BMigrationItemDao = b2BMigrationItemDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_AGREEMENT));

        // The loop below sorts the returned objects by deletion flag and next-version link.
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        List<TrackedObject> agreementVersionsForDeletion = new ArrayList<>();
        List<TrackedObject> latestAgreementVersions = new ArrayList<>();

        for (TrackedObject trackedObject : trackedObjects) {
            // An object with a nextVersionId has a newer version, so only objects without a
            // successor that are not deleted count as latest; a chain A -> B -> C keeps only C,
            // and C too is removed if it is deleted.
            if (trackedObject.isDeleted() || trackedObject.getNextVersionId() != null) {
                agreementVersionsForDeletion.add(trackedObject);
            } else {
                latestAgreementVersions.add(trackedObject);
            }
        }

        // Payloads are loaded only for latest versions, since only they need a version group id.
        Map<String, BlobStoreEntry> payloadIdToEntry = loadAgreementPayloads(latestAgreementVersions, organizationId, batchMode);

        Map<AgentAndVersionGroup, List<TrackedObject>> versionsByGroup = new LinkedHashMap<>();
        for (TrackedObject latestAgreementVersion : latestAgreementVersions) {
            // All older versions are deleted at the end, so the surviving version drops its link
            // to them.
            latestAgreementVersion.setPreviousVersionId(null);
            // Must run before setExternalId below, or the version-specific id would be overwritten
            // before it is copied.
            latestAgreementVersion.setExternalVersionId(latestAgreementVersion.getExternalId());

            // Resolved before setName, because the fallback reads the object's current name.
            String versionGroupId = resolveVersionGroupId(latestAgreementVersion, payloadIdToEntry);
            latestAgreementVersion.setExternalId(versionGroupId);
            latestAgreementVersion.setName(versionGroupId);
            latestAgreementVersion.setTpmVersionedObjectActual(true);

            // Every latest version is saved here; the collapse step later updates again only those
            // whose group id changes.
            trackedObjectDao.update(latestAgreementVersion, batchMode);
            // Keys combine agent id and version group, so equal version groups under different
            // agents are never merged; the LinkedHashMap keeps groups in search order.
            versionsByGroup.computeIfAbsent(
                new AgentAndVersionGroup(latestAgreementVersion.getAgentId(), versionGroupId),
                key -> new ArrayList<>()
            ).add(latestAgreementVersion);
        }

        log.info(
            "{} latest agreement versions are initialized with version-group name/externalId and version-specific externalVersionId",
            latestAgreementVersions.size()
        );

        // Runs on latest versions only and before deletion, so the repointed records stay attached
        // to surviving objects.
        collapseSplitGroupIds(versionsByGroup, organizationId, batchMode);

        // Non-latest and deleted versions are removed last, after the surviving versions already
        // carry their new ids.
        trackedObjectDeletionService.deleteTrackedObjectsWithRelatedObjectsWithoutRewiringNeighbours(
            agreementVersionsForDeletion,
            organizationId,
            batchMode
        );

        log.info("{} not latest or deleted agreement versions are deleted", agreementVersionsForDeletion.size());
    }

    /**
     * Collects the distinct non-blank payload ids and fetches them in one query, or returns an
     * empty map without querying when there are none. If one id comes back twice, the merge
     * function keeps the first entry instead of letting toMap throw.
     */
    private Map<String, BlobStoreEntry> loadAgreementPayloads(List<TrackedObject> agreements, String organizationId, boolean batchMode) {
        List<String> payloadIds = agreements.stream()
            .map(TrackedObject::getPayloadId)
            .filter(StringUtils::isNotBlank)
            .distinct()
            .collect(Collectors.toList());
        if (payloadIds.isEmpty()) {
            return Collections.emptyMap();
        }

        BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(organizationId);
        blobStoreEntrySearchCriteria.setBlobStoreEntryIds(payloadIds);

        return blobStoreEntryDao.searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria, batchMode).stream()
            .collect(Collectors.toMap(AbstractEntity::getId, Function.identity(), (first, second) -> first));
    }

    /**
     * Falls back to the agreement's name when it has no payload id, its payload is not loaded or
     * is null, the JSON lacks a non-blank versionInfo.versionGroup, or parsing fails. For a
     * payload {"versionInfo":{"versionGroup":"G1"}} the result is G1; absent fields give the null
     * default through path and asString(null).
     */
    private String resolveVersionGroupId(TrackedObject agreement, Map<String, BlobStoreEntry> payloadIdToEntry) {
        String objectId = agreement.getName();
        if (StringUtils.isBlank(agreement.getPayloadId())) {
            return objectId;
        }

        BlobStoreEntry payloadEntry = payloadIdToEntry.get(agreement.getPayloadId());
        byte[] payload = payloadEntry != null ? payloadEntry.getDecompressedPayload() : null;
        if (payload == null) {
            return objectId;
        }

        try {
            String versionGroup = objectMapper.readTree(payload)
                .path("versionInfo")
                .path("versionGroup")
                .asString(null);
            return StringUtils.isNotBlank(versionGroup) ? versionGroup : objectId;
        } catch (JacksonException e) {
            // A parse failure is logged with its exception and does not stop the migration.
            log.warn("Could not parse versionInfo from agreement {} payload; using object id as version group id", objectId, e);
            return objectId;
        }
    }

    /**
     * Collapses a version group whose tracked objects carry more than one groupId onto a single canonical groupId.
     * <p>
     * Every version in the group is repointed to the canonical groupId, as well as tag links, ticket links and B2B migration items;
     * name mappings of the abandoned groupIds are deleted.
     */
    private void collapseSplitGroupIds(Map<AgentAndVersionGroup, List<TrackedObject>> versionsByGroup, String organizationId, boolean batchMode) {
        // Counts only groups that actually needed merging, for the closing log line.
        int collapsedGroups = 0;
        for (List<TrackedObject> versions : versionsByGroup.values()) {
            // Versions with group ids g1, g1, g2 give the set {g1, g2} and are merged; a group
            // whose versions share one group id is left as is.
            Set<String> groupIds = versions.stream().map(TrackedObject::getGroupId).collect(Collectors.toSet());
            if (groupIds.size() <= 1) {
                continue;
            }

            // Reached only with two or more distinct group ids, so the orElseThrow in
            // resolveCanonicalGroupId is not hit from here.
            String canonicalGroupId = resolveCanonicalGroupId(versions);
            List<String> abandonedGroupIds = groupIds.stream().filter(groupId -> !groupId.equals(canonicalGroupId)).collect(Collectors.toList());

            // Must run before the loop below reassigns group ids: repointing selects moved
            // versions by their still-abandoned group id and would find none afterwards.
            repointDependentTablesToCanonicalGroupId(versions, abandonedGroupIds, canonicalGroupId, organizationId, batchMode);

            for (TrackedObject version : versions) {
                // Versions already on the canonical id need no update.
                if (!canonicalGroupId.equals(version.getGroupId())) {
                    version.setGroupId(canonicalGroupId);
                    trackedObjectDao.update(version, batchMode);
                }
            }
            collapsedGroups++;
        }

        log.info("{} split agreement version groups are collapsed onto a single group id", collapsedGroups);
    }

    /**
     * Picks the groupId of the version with the earliest last change date (versions without a date come last);
     * ties are broken by groupId.
     */
    private String resolveCanonicalGroupId(List<TrackedObject> versions) {
        // Versions (g2, earlier date) and (g1, later date) give g2; two versions without a date
        // fall to the smaller group id in String order.
        return versions.stream()
            .min(Comparator
                .comparing(TrackedObject::getLastChangeDate, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(TrackedObject::getGroupId)
            )
            .map(TrackedObject::getGroupId)
            .orElseThrow(() -> new IllegalStateException("a split version group must contain at least one version"));
    }

    private void repointDependentTablesToCanonicalGroupId(
        List<TrackedObject> versions,
        List<String> abandonedGroupIds,
        String canonicalGroupId,
        String organizationId,
        boolean batchMode
    ) {
        // For each abandoned id, tag references are repointed to the canonical id first and its
        // tag-to-group links are deleted second, in that order.
        for (String abandonedGroupId : abandonedGroupIds) {
            tagDao.repointTrackedObjectGroupId(abandonedGroupId, canonicalGroupId, batchMode);
            tagDao.deleteTagToTrackedObjectGroupLinksByGroupIds(List.of(abandonedGroupId), batchMode);
        }
        // Name mappings for all abandoned ids are removed in one organization-scoped call.
        trackedObjectDeletionService.deleteTrackedObjectNameMappingsRelatedToObjectGroupIds(abandonedGroupIds, organizationId, batchMode);

        // Only versions currently on an abandoned group id have their ticket links moved; versions
        // already on the canonical id keep theirs.
        List<String> movedVersionIds = versions.stream()
            .filter(version -> abandonedGroupIds.contains(version.getGroupId()))
            .map(AbstractEntity::getId)
            .collect(Collectors.toList());
        // Each ticket link gets the canonical group id and is saved with its own DAO call.
        for (TicketToTrackedObjectLink ticketLink : ticketDao.getTicketToTrackedObjectLinksByTrackedObjectIds(movedVersionIds, batchMode)) {
            ticketLink.setGroupId(canonicalGroupId);
            ticketDao.updateTicketToTrackedObjectLink(ticketLink, batchMode);
        }

        // B2B migration items for all abandoned ids are repointed in a single call.
        b2BMigrationItemDao.repointAgreementGroupId(abandonedGroupIds, canonicalGroupId, batchMode);
    }

    /**
     * Record equality over both components makes this a grouping key: the same agent with the same
     * version group lands in one list.
     */
    private record AgentAndVersionGroup(String agentId, String versionGroupId) {
    }
}
