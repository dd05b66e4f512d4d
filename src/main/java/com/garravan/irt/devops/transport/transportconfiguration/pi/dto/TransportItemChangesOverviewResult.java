package com.garravan.irt.devops.transport.transportconfiguration.pi.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The changes overview of one transport item: the object's name on the target, its type, the
 * scope of the change and the change log entries. Stored as JSON in the blob store.
 */
@Getter
@Setter
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class TransportItemChangesOverviewResult implements Serializable {

    private String targetTrackedObjectName;
    private TrackedObjectType objectType;
    private ChangeLog.ChangeScope changeScope;
    @Builder.Default
    private List<TransportChangeLogEntry> changeLogEntries = new ArrayList<>();
}
