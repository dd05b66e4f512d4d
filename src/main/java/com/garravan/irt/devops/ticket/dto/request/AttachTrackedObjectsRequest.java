package com.garravan.irt.devops.ticket.dto.request;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Options of attaching tracked objects to a ticket: which checks run and which versions are taken.
 */
@Getter
@Builder(toBuilder = true)
@ToString
public class AttachTrackedObjectsRequest {

    private String organizationId;
    private String ticketId;
    private List<String> trackedObjectIds;
    /**
     * Only PREPARED or IN_DEVELOPMENT tickets take new objects.
     */
    private boolean validateTicketStatus;
    private boolean validateObjectLicense;
    /**
     * The latest version of each object's group is attached instead of the given version.
     */
    private boolean useLatestVersions;
    /**
     * For versioned TPM objects the given (actual) version is kept even with useLatestVersions.
     */
    private boolean useActualVersionsForVersionedTpmObjects;
    private boolean addAllRelatedTpmTrackedObjectsIfRequired;
}
