/*
 * Finds the tracked objects linked to a ticket and marks each one with the attachment state held
 * on its ticket link. Links come from ticketDao, their tracked object ids go into a search
 * criteria, and each object found takes the attached flag and time from the link whose tracked
 * object id equals its id. findLatestTrackedObjectsForTicket then groups the objects by group id,
 * keeps the highest revision and nests the older ones as children; getTrackedObjectsByTicketId and
 * the non-IRT target query build on that result. The only state is the four injected DAOs and
 * services.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Lombok's RequiredArgsConstructor generates the constructor that Spring uses to inject the four
 * final fields.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TicketTrackedObjectsSearchService {

    private final TicketDao ticketDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final LandscapeDao landscapeDao;

    /**
     * Same as the three-argument overload with batchMode false.
     */
    public List<TrackedObject> getTrackedObjectsByTicketId(String ticketId, String organizationId) {
        return getTrackedObjectsByTicketId(ticketId, organizationId, false);
    }

    /**
     * Returns one object per group (the latest revision), with older revisions in its child
     * objects; tags are not initialised.
     */
    public List<TrackedObject> getTrackedObjectsByTicketId(String ticketId, String organizationId, boolean batchMode) {
        log.debug("#getTrackedObjectsByTicketId(String ticketId, String organizationId, boolean batchMode): {}, {}, {}", ticketId, organizationId, batchMode);
        return findLatestTrackedObjectsForTicket(ticketId, organizationId, batchMode);
    }

    /**
     * Unlike findTrackedObjectsForTicket, this searches trackedObjectDao directly with an agent
     * filter, returns flat versions without grouping, and drops every object whose link is not
     * attached.
     */
    public List<TrackedObject> getAttachedTrackedObjectsByTicketIdAndAgentIdAndOrganizationId(String ticketId,
                                                                                              String agentId,
                                                                                              String organizationId) {
        log.debug("#getAttachedTrackedObjectsByTicketIdAndAgentIdAndOrganizationId(String ticketId, String agentId, String organizationId): {}, {}, {}", ticketId, agentId, organizationId);
        // batchMode is fixed to false and passed to both DAO calls below.
        boolean batchMode = false;
        List<TicketToTrackedObjectLink> ticketToTrackedObjectLinks = ticketDao.getTicketToTrackedObjectLinksByTicketId(ticketId, batchMode);
        // The set removes duplicate ids, so an object linked twice is searched for once.
        Set<String> trackedObjectIds = Utils.getValuesSet(
            ticketToTrackedObjectLinks,
            TicketToTrackedObjectLink::getTrackedObjectId
        );

        // Limits the search to the organization, the agent and the ids taken from the ticket's
        // links.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>(trackedObjectIds));
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        // Keyed by the link's tracked object id, so each found object can look up its own link
        // through getId().
        Map<String, TicketToTrackedObjectLink> trackedObjectVersionIdToLinkWithTicketMap = Utils.buildIdToObjectMap(
            ticketToTrackedObjectLinks,
            TicketToTrackedObjectLink::getTrackedObjectId
        );

        List<TrackedObject> attachedTrackedObjects = new ArrayList<>();
        for (TrackedObject trackedObject : trackedObjects) {
            // Only attached links pass, and those objects get attachedToTicket true plus the
            // link's attachedAt time.
            if (trackedObjectVersionIdToLinkWithTicketMap.get(trackedObject.getId()).isAttached()) {
                trackedObject.setAttachedToTicket(true);
                trackedObject.setAttachedToTicketAt(
                    trackedObjectVersionIdToLinkWithTicketMap.get(trackedObject.getId())
                        .getAttachedAt()
                );
                attachedTrackedObjects.add(trackedObject);
            }
        }
        return attachedTrackedObjects;
    }

    /**
     * Maps ticket id to the group ids of its attached links; tickets with no attached link do not
     * appear as keys.
     */
    public Map<String, Set<String>> getAttachedTrackedObjectGroupIdsByTicketIds(List<String> ticketIds,
                                                                                String organizationId) {
        log.debug("#getAttachedTrackedObjectGroupIdsByTicketIds(List<String> ticketIds, String organizationId): {}, {}", ticketIds, organizationId);
        boolean batchMode = false;
        // A null or empty list returns an empty map before any DAO call.
        if (CollectionUtils.isEmpty(ticketIds)) {
            return Collections.emptyMap();
        }

        // The ids are first run through a ticket search scoped to the organization, and only the
        // ids it returns are used to read links.
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTicketIds(ticketIds);
        List<String> foundTicketIds = ticketDao.searchIdsByCriteria(ticketSearchCriteria, batchMode);

        List<TicketToTrackedObjectLink> ticketToTrackedObjectLinks = ticketDao.getTicketToTrackedObjectLinksByTicketIds(foundTicketIds, batchMode);
        // Example: links (T1, G1, attached), (T1, G1, attached), (T1, G2, not attached) give {T1:
        // [G1]}, because the set merges repeated group ids and G2 is filtered out.
        return ticketToTrackedObjectLinks.stream()
            .filter(TicketToTrackedObjectLink::isAttached)
            .collect(Collectors.groupingBy(
                    TicketToTrackedObjectLink::getTicketId,
                    Collectors.mapping(TicketToTrackedObjectLink::getGroupId, Collectors.toSet())
                )
            );
    }

    /**
     * Same as the four-argument overload with initTags false.
     */
    public List<TrackedObject> findLatestTrackedObjectsForTicket(String ticketId, String organizationId, boolean batchMode) {
        return findLatestTrackedObjectsForTicket(ticketId, false, organizationId, batchMode);
    }

    /**
     * Groups every version by group id and keeps one object per group. Example: revisions 3, 1 and
     * null in one group sort to 3, 1, null, so revision 3 is returned with children [1, null].
     */
    public List<TrackedObject> findLatestTrackedObjectsForTicket(String ticketId, boolean initTags, String organizationId, boolean batchMode) {
        List<TrackedObject> trackedObjects = findTrackedObjectsForTicket(ticketId, initTags, organizationId, batchMode);
        List<TrackedObject> latestVersions = new ArrayList<>();

        Map<String, List<TrackedObject>> groupIdToTrackedObjectLinks = Utils.buildMultiValueMapFromList(
            trackedObjects,
            TrackedObject::getGroupId,
            TrackedObject::getSelf
        );

        // Each entry contributes exactly one object to the result, so the result size equals the
        // number of distinct group ids.
        for (Map.Entry<String, List<TrackedObject>> entry : groupIdToTrackedObjectLinks.entrySet()) {
            List<TrackedObject> trackedObjectsGroup = entry.getValue();

            // newest revision first; the older versions become children of it
            trackedObjectsGroup.sort(Comparator.comparing(TrackedObject::getRevision, Comparator.nullsLast(
                    Comparator.reverseOrder())
                )
            );
            TrackedObject latestTrackedObjectVersion = trackedObjectsGroup.get(0);
            if (trackedObjectsGroup.size() > 1) {
                // addAll copies the remaining versions out of the subList view into the latest
                // object's children, keeping descending revision order.
                latestTrackedObjectVersion.getChildObjects().addAll(trackedObjectsGroup.subList(1, trackedObjectsGroup.size()));
            }
            latestVersions.add(latestTrackedObjectVersion);
        }
        return latestVersions;
    }

    /**
     * Returns every linked version ungrouped; the search goes through trackedObjectSearchService,
     * which also receives initTags.
     */
    public List<TrackedObject> findTrackedObjectsForTicket(String ticketId, boolean initTags, String organizationId, boolean batchMode) {
        List<TicketToTrackedObjectLink> ticketToTrackedObjectLinks = ticketDao.getTicketToTrackedObjectLinksByTicketId(ticketId, batchMode);
        Set<String> trackedObjectIds = Utils.getValuesSet(
            ticketToTrackedObjectLinks,
            TicketToTrackedObjectLink::getTrackedObjectId
        );

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>(trackedObjectIds));
        List<TrackedObject> trackedObjects = trackedObjectSearchService.searchByCriteria(trackedObjectSearchCriteria, initTags, batchMode);

        Map<String, TicketToTrackedObjectLink> trackedObjectVersionIdToLinkWithTicketMap = Utils.buildIdToObjectMap(
            ticketToTrackedObjectLinks,
            TicketToTrackedObjectLink::getTrackedObjectId
        );

        // Every object gets both fields set, so an unattached one ends up with attachedToTicket
        // false instead of unset.
        for (TrackedObject trackedObject : trackedObjects) {
            trackedObject.setAttachedToTicket(trackedObjectVersionIdToLinkWithTicketMap.get(trackedObject.getId())
                .isAttached()
            );
            trackedObject.setAttachedToTicketAt(
                trackedObjectVersionIdToLinkWithTicketMap.get(trackedObject.getId()).getAttachedAt()
            );
        }

        return trackedObjects;
    }

    /**
     * The ticket must exist in the organization or ObjectNotFoundException is thrown. The result
     * keeps attached objects outside the IRT registry that are either security content on an
     * idempotent main landscape or belong to a group not listed as a source group of the ticket.
     */
    public List<TrackedObject> findAttachedTargetNonIrtTrackedObjectsByTicketId(String ticketId, String organizationId, boolean batchMode) {
        Ticket ticket = ticketDao.getByIdAndOrganizationId(ticketId, organizationId, batchMode);
        if (ticket == null) {
            throw new ObjectNotFoundException(String.format("Can't find ticket by id %s", ticketId));
        }
        // The landscape is read only when a main landscape id exists; otherwise the flag is false
        // and the security content rule cannot pass.
        boolean isLandscapeIdempotent = ticket.getMainLandscapeId() != null && isLandscapeIdempotent(ticket.getMainLandscapeId(), organizationId, batchMode);
        return getTrackedObjectsByTicketId(ticketId, organizationId, batchMode)
            .stream()
            .flatMap(object -> {
                // For versioned TPM types, the older revisions nested as children are flattened
                // back in so each version is filtered by itself; other types contribute only the
                // latest version.
                if (TrackedObjectType.isVersionedTpmObject(object.getObjectType())) {
                    return Stream.concat(
                        Stream.of(object),
                        object.getChildObjects().stream()
                    );
                } else {
                    return Stream.of(object);
                }
            })
            .filter(
                trackedObject -> Boolean.TRUE.equals(trackedObject.getAttachedToTicket()) &&
                    !trackedObject.getRegistryType().equals(RegistryType.IRT_REGISTRY) &&
                    (
                        isSecurityContentAndLandscapeIdempotent(
                            trackedObject,
                            isLandscapeIdempotent
                        ) || isNotSourceTrackedObject(
                            trackedObject,
                            ticket
                        )
                    )
            )
            .collect(Collectors.toList());
    }

    /**
     * Reads the idempotent flag of the landscape, looked up by id within the organization.
     */
    private boolean isLandscapeIdempotent(String landscapeId, String organizationId, boolean batchMode) {
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(landscapeId, organizationId, batchMode);
        return landscape.isIdempotent();
    }

    /**
     * True only for security content objects when the ticket's main landscape is idempotent.
     */
    private boolean isSecurityContentAndLandscapeIdempotent(TrackedObject trackedObject, boolean isLandscapeIdempotent) {
        return trackedObject.getRegistryType().equals(RegistryType.SECURITY_CONTENT) && isLandscapeIdempotent;
    }

    /**
     * True when the object's group id is not among the source tracked object group ids in the
     * ticket's deserialized additional data.
     */
    private boolean isNotSourceTrackedObject(TrackedObject trackedObject, Ticket ticket) {
        return !ticket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds().contains(trackedObject.getGroupId());
    }
}
