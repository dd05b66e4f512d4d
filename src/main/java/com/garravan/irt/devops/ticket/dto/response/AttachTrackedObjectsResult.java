package com.garravan.irt.devops.ticket.dto.response;

import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * What attaching tracked objects to a ticket did: the objects attached and those left out.
 */
@Getter
@Setter
@ToString
public class AttachTrackedObjectsResult {

    private List<String> attachedTrackedObjectIds = new ArrayList<>();
    private List<DeniedTrackedObjectShortInfo> filteredObjectsWhoseTransportIsDenied = new ArrayList<>();
    private List<TrackedObjectShortInfo> filteredObjectsThatWereExcludedFromTransport = new ArrayList<>();
}
