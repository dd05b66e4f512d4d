/*
 * Transport states with helpers that search by name, list the final states, and list all states
 * except given ones; the last two together give the open states.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public enum TransportStatus {
    CREATED,
    WAITING_FOR_APPROVAL,
    IN_PROGRESS,
    IMPORTED,
    REVERTED,
    CANCELED,
    DECLINED;

    /**
     * Case-insensitive substring match on constant names, in declaration order; "ed" yields
     * CREATED, IMPORTED, REVERTED, CANCELED and DECLINED.
     */
    public static List<TransportStatus> filterTransportStatusesByPartialName(String partOfTestCaseType) {
        return Arrays.stream(TransportStatus.values())
                .filter(transportStatus -> transportStatus.name().toLowerCase().contains(partOfTestCaseType.toLowerCase()))
                .collect(Collectors.toList());
    }

    public static TransportStatus[] finalStatuses() {
        return new TransportStatus[]{IMPORTED, REVERTED, CANCELED, DECLINED};
    }

    /**
     * Filters values() against a set of exclusions; valuesExcept(finalStatuses()) leaves CREATED,
     * WAITING_FOR_APPROVAL and IN_PROGRESS.
     */
    public static List<TransportStatus> valuesExcept(TransportStatus... excludedStatuses) {
        Set<TransportStatus> excludedStatusSet = new HashSet<>(Arrays.asList(excludedStatuses));
        return Arrays.stream(values())
                .filter(transportStatus -> !excludedStatusSet.contains(transportStatus))
                .collect(Collectors.toList());
    }
}
