package com.garravan.irt.devops.ticket;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.TransportDenyingRules;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.ticket.dto.request.AttachTrackedObjectsRequest;
import com.garravan.irt.devops.ticket.dto.request.AttachTrackedObjectsToTicketRequest;
import com.garravan.irt.devops.ticket.dto.response.AttachTrackedObjectsResult;
import com.garravan.irt.devops.ticket.dto.response.DeniedTrackedObjectShortInfo;
import com.garravan.irt.devops.ticket.exception.IllegalTicketStatusException;
import com.garravan.irt.devops.ticket.exception.TrackedObjectsTransportDeniedException;
import com.garravan.irt.devops.transport.dto.DeniedTrackedObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Attaches tracked objects to tickets and detaches them. A ticket holds one attached version per
 * object group; attaching another version of a group detaches the previous one. The groups the
 * user attached are remembered as the ticket's source groups.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TicketTrackedObjectsLinkingService {

    private final TicketDao ticketDao;
    private final TrackedObjectDao trackedObjectDao;
    private final LandscapeDao landscapeDao;
    private final TicketTrackedObjectsLicenseValidator ticketTrackedObjectsLicenseValidator;

    /**
     * Attaches the requested versions of the tracked objects, with the ticket status and the
     * object licenses checked.
     */
    @Transactional
    public AttachTrackedObjectsResult attachTrackedObjects(
        AttachTrackedObjectsToTicketRequest attachTrackedObjectsToTicketRequest,
        String organizationId,
        boolean batchMode
    ) {
        return attachLastVersionsOfTrackedObjects(
            AttachTrackedObjectsRequest.builder()
                .organizationId(organizationId)
                .ticketId(attachTrackedObjectsToTicketRequest.getTicketId())
                .trackedObjectIds(attachTrackedObjectsToTicketRequest.getTrackedObjectIds())
                .validateTicketStatus(true)
                .validateObjectLicense(true)
                .useLatestVersions(false)
                .useActualVersionsForVersionedTpmObjects(true)
                .addAllRelatedTpmTrackedObjectsIfRequired(true)
                .build(),
            batchMode
        );
    }

    /**
     * Attaches the tracked objects as the request's options say. Objects whose transport the
     * landscape's denying rules forbid are left out and reported; when none is left a
     * {@link TrackedObjectsTransportDeniedException} is thrown.
     */
    @Transactional
    public AttachTrackedObjectsResult attachLastVersionsOfTrackedObjects(AttachTrackedObjectsRequest request, boolean batchMode) {
        log.debug("#attachLastVersionsOfTrackedObjects: {}, {}", request, batchMode);
        String organizationId = request.getOrganizationId();
        Ticket ticket = getTicket(request.getTicketId(), organizationId, batchMode);
        if (request.isValidateTicketStatus()) {
            requireTicketAcceptsObjects(ticket);
        }
        List<TrackedObject> trackedObjects = findTrackedObjects(request.getTrackedObjectIds(), organizationId, batchMode);
        if (trackedObjects.isEmpty()) {
            throw new IllegalArgumentException(String.format("None of the tracked objects %s was found", request.getTrackedObjectIds()));
        }
        if (request.isUseLatestVersions()) {
            trackedObjects = replaceByLatestVersions(trackedObjects, request.isUseActualVersionsForVersionedTpmObjects(), organizationId, batchMode);
        }
        if (request.isAddAllRelatedTpmTrackedObjectsIfRequired()) {
            trackedObjects = addRelatedTpmTrackedObjects(trackedObjects, organizationId, batchMode);
        }

        AttachTrackedObjectsResult result = new AttachTrackedObjectsResult();
        List<TrackedObject> allowedTrackedObjects = filterDeniedObjects(trackedObjects, ticket, organizationId, batchMode, result);
        if (allowedTrackedObjects.isEmpty()) {
            throw new TrackedObjectsTransportDeniedException(
                "None of the tracked objects can be attached: their transport is denied by the landscape's rules",
                result.getFilteredObjectsWhoseTransportIsDenied()
            );
        }
        if (request.isValidateObjectLicense() && ticket.getMainLandscapeId() != null) {
            ticketTrackedObjectsLicenseValidator.validateTrackedObjectsLicense(
                allowedTrackedObjects, ticket.getTicketType(), ticket.getMainLandscapeId(), organizationId, batchMode
            );
        }
        linkTrackedObjects(ticket, allowedTrackedObjects, true, batchMode);
        result.setAttachedTrackedObjectIds(Utils.getValuesList(allowedTrackedObjects, TrackedObject::getId));
        return result;
    }

    /**
     * Attaches the objects that the selected ones contain (directly, or through the whole
     * containment tree), in their latest versions.
     */
    @Transactional
    public AttachTrackedObjectsResult attachAllRelatedTrackedObjectsForSelectedTrackedObjects(
        String ticketId,
        List<String> trackedObjectIds,
        boolean resolveOnlyDirectlyLinkedObjects,
        String organizationId,
        boolean batchMode
    ) {
        log.debug("#attachAllRelatedTrackedObjectsForSelectedTrackedObjects: {}, {}, {}", ticketId, trackedObjectIds, resolveOnlyDirectlyLinkedObjects);
        Set<String> relatedTrackedObjectIds = new LinkedHashSet<>();
        Set<String> checkedIds = new HashSet<>(CollectionUtils.emptyIfNull(trackedObjectIds));
        List<String> currentLevel = new ArrayList<>(CollectionUtils.emptyIfNull(trackedObjectIds));
        while (!currentLevel.isEmpty()) {
            List<String> nextLevel = new ArrayList<>();
            for (String trackedObjectId : currentLevel) {
                for (String childId : trackedObjectDao.getAllChildLinksByObjectId(trackedObjectId, batchMode)) {
                    if (checkedIds.add(childId)) {
                        relatedTrackedObjectIds.add(childId);
                        nextLevel.add(childId);
                    }
                }
            }
            currentLevel = resolveOnlyDirectlyLinkedObjects ? new ArrayList<>() : nextLevel;
        }
        if (relatedTrackedObjectIds.isEmpty()) {
            return new AttachTrackedObjectsResult();
        }
        return attachLastVersionsOfTrackedObjects(
            AttachTrackedObjectsRequest.builder()
                .organizationId(organizationId)
                .ticketId(ticketId)
                .trackedObjectIds(new ArrayList<>(relatedTrackedObjectIds))
                .validateTicketStatus(true)
                .validateObjectLicense(true)
                .useLatestVersions(true)
                .useActualVersionsForVersionedTpmObjects(true)
                .addAllRelatedTpmTrackedObjectsIfRequired(false)
                .build(),
            batchMode
        );
    }

    /**
     * Marks the links of the given objects as detached; the links are kept, so the ticket's
     * history still shows them.
     */
    @Transactional
    public void detachTrackedObjects(String ticketId, List<String> trackedObjectIds, String organizationId, boolean batchMode) {
        log.debug("#detachTrackedObjects: {}, {}", ticketId, trackedObjectIds);
        Ticket ticket = getTicket(ticketId, organizationId, batchMode);
        requireTicketAcceptsObjects(ticket);
        ticketDao.setAttachedFalseByTicketIdAndTrackedObjectIds(ticket.getId(), trackedObjectIds, batchMode);
    }

    /**
     * Removes the links between the ticket and the given objects.
     */
    @Transactional
    public void deleteLinksToTrackedObjects(String ticketId, List<String> trackedObjectIds, String organizationId) {
        log.debug("#deleteLinksToTrackedObjects: {}, {}", ticketId, trackedObjectIds);
        Ticket ticket = getTicket(ticketId, organizationId, false);
        requireTicketAcceptsObjects(ticket);
        ticketDao.deleteLinksOnTrackedObjectsByTicketIdAndTrackedObjectIds(ticket.getId(), trackedObjectIds, false);
    }

    /**
     * Links the objects to the ticket: an existing link is (re)attached, another version of the
     * same group is detached. With asSource the groups are recorded as the ticket's source groups.
     */
    void linkTrackedObjects(Ticket ticket, List<TrackedObject> trackedObjects, boolean asSource, boolean batchMode) {
        List<TicketToTrackedObjectLink> existingLinks = ticketDao.getTicketToTrackedObjectLinksByTicketId(ticket.getId(), batchMode);
        Map<String, TicketToTrackedObjectLink> trackedObjectIdToLink = Utils.buildIdToObjectMap(
            existingLinks, TicketToTrackedObjectLink::getTrackedObjectId
        );
        Date now = new Date();
        for (TrackedObject trackedObject : trackedObjects) {
            List<String> otherVersionIds = existingLinks.stream()
                .filter(link -> link.isAttached()
                    && trackedObject.getGroupId() != null
                    && trackedObject.getGroupId().equals(link.getGroupId())
                    && !link.getTrackedObjectId().equals(trackedObject.getId()))
                .map(TicketToTrackedObjectLink::getTrackedObjectId)
                .toList();
            if (!otherVersionIds.isEmpty() && !TrackedObjectType.isVersionedTpmObject(trackedObject.getObjectType())) {
                ticketDao.setAttachedFalseByTicketIdAndTrackedObjectIds(ticket.getId(), otherVersionIds, batchMode);
            }
            TicketToTrackedObjectLink link = trackedObjectIdToLink.get(trackedObject.getId());
            if (link == null) {
                link = new TicketToTrackedObjectLink();
                link.setTicketId(ticket.getId());
                link.setTrackedObjectId(trackedObject.getId());
                link.setGroupId(trackedObject.getGroupId());
                link.setAttached(true);
                link.setAttachedAt(now);
                ticketDao.insertTicketToTrackedObjectLink(link, batchMode);
                trackedObjectIdToLink.put(trackedObject.getId(), link);
            } else if (!link.isAttached()) {
                link.setAttached(true);
                link.setAttachedAt(now);
                ticketDao.updateTicketToTrackedObjectLink(link, batchMode);
            }
            if (asSource && trackedObject.getGroupId() != null) {
                ticket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds().add(trackedObject.getGroupId());
            }
        }
        if (asSource) {
            ticket.serializeAdditionalData();
            ticketDao.update(ticket, batchMode);
        }
    }

    private Ticket getTicket(String ticketId, String organizationId, boolean batchMode) {
        Ticket ticket = ticketDao.getByIdOrTechnicalIdAndOrganizationId(ticketId, organizationId, batchMode);
        if (ticket == null) {
            throw new ObjectNotFoundException(String.format("Cannot find ticket by %s", ticketId));
        }
        return ticket;
    }

    private static void requireTicketAcceptsObjects(Ticket ticket) {
        if (ticket.getStatus() != TicketStatus.PREPARED && ticket.getStatus() != TicketStatus.IN_DEVELOPMENT) {
            throw new IllegalTicketStatusException(String.format(
                "Tracked objects of ticket %s can be changed only in status %s or %s, but the ticket is %s",
                ticket.getTechnicalTicketId(), TicketStatus.PREPARED.getName(), TicketStatus.IN_DEVELOPMENT.getName(),
                ticket.getStatus() != null ? ticket.getStatus().getName() : null
            ));
        }
    }

    private List<TrackedObject> findTrackedObjects(List<String> trackedObjectIds, String organizationId, boolean batchMode) {
        if (CollectionUtils.isEmpty(trackedObjectIds)) {
            return new ArrayList<>();
        }
        TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId);
        criteria.setTrackedObjectIds(new ArrayList<>(trackedObjectIds));
        return trackedObjectDao.searchByCriteria(criteria, batchMode);
    }

    private List<TrackedObject> replaceByLatestVersions(List<TrackedObject> trackedObjects, boolean keepVersionedTpmObjects,
                                                        String organizationId, boolean batchMode) {
        List<String> groupIds = trackedObjects.stream()
            .filter(trackedObject -> !(keepVersionedTpmObjects && TrackedObjectType.isVersionedTpmObject(trackedObject.getObjectType())))
            .map(TrackedObject::getGroupId)
            .distinct()
            .toList();
        if (groupIds.isEmpty()) {
            return trackedObjects;
        }
        TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId);
        criteria.setGroupIds(groupIds);
        criteria.setIsLastObjects(true);
        Map<String, TrackedObject> groupIdToLatest = Utils.buildIdToObjectMap(
            trackedObjectDao.searchByCriteria(criteria, batchMode), TrackedObject::getGroupId
        );
        List<TrackedObject> result = new ArrayList<>();
        for (TrackedObject trackedObject : trackedObjects) {
            TrackedObject latest = groupIdToLatest.get(trackedObject.getGroupId());
            boolean keep = keepVersionedTpmObjects && TrackedObjectType.isVersionedTpmObject(trackedObject.getObjectType());
            result.add(latest != null && !keep ? latest : trackedObject);
        }
        return result;
    }

    /**
     * TPM objects need the TPM objects they contain (e.g. an agreement its partner profiles) to be
     * transported together; those are added in their latest versions.
     */
    private List<TrackedObject> addRelatedTpmTrackedObjects(List<TrackedObject> trackedObjects, String organizationId, boolean batchMode) {
        Map<String, TrackedObject> idToObject = new LinkedHashMap<>();
        trackedObjects.forEach(trackedObject -> idToObject.put(trackedObject.getId(), trackedObject));
        Set<String> relatedIds = new LinkedHashSet<>();
        for (TrackedObject trackedObject : trackedObjects) {
            if (trackedObject.getRegistryType() == RegistryType.CLOUD_TPM) {
                relatedIds.addAll(trackedObjectDao.getAllChildLinksByObjectId(trackedObject.getId(), batchMode));
            }
        }
        relatedIds.removeAll(idToObject.keySet());
        if (!relatedIds.isEmpty()) {
            List<TrackedObject> related = replaceByLatestVersions(
                findTrackedObjects(new ArrayList<>(relatedIds), organizationId, batchMode), true, organizationId, batchMode
            );
            related.stream()
                .filter(trackedObject -> trackedObject.getRegistryType() == RegistryType.CLOUD_TPM)
                .forEach(trackedObject -> idToObject.putIfAbsent(trackedObject.getId(), trackedObject));
        }
        return new ArrayList<>(idToObject.values());
    }

    private List<TrackedObject> filterDeniedObjects(List<TrackedObject> trackedObjects, Ticket ticket, String organizationId,
                                                    boolean batchMode, AttachTrackedObjectsResult result) {
        if (ticket.getMainLandscapeId() == null) {
            return trackedObjects;
        }
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(ticket.getMainLandscapeId(), organizationId, batchMode);
        Optional<TransportDenyingRules> transportDenyingRules = landscape != null
            ? landscape.getDeserializedAdditionalData().getTransportDenyingRules()
            : Optional.empty();
        if (transportDenyingRules.isEmpty()) {
            return trackedObjects;
        }
        List<TrackedObject> allowed = new ArrayList<>();
        for (TrackedObject trackedObject : trackedObjects) {
            TransportDenyingRules.CheckResult checkResult = transportDenyingRules.get().checkIfObjectMatches(trackedObject);
            if (checkResult.isMatches()) {
                result.getFilteredObjectsWhoseTransportIsDenied().add(DeniedTrackedObjectShortInfo.from(
                    new DeniedTrackedObject(trackedObject, String.format("Transport is denied by rule %s", checkResult.getMatchedRule()))
                ));
            } else {
                allowed.add(trackedObject);
            }
        }
        return allowed;
    }
}
