package com.garravan.irt.common.model.enumeration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Message status a message monitor filter selects; ALL stands for every supported status.
 */
public enum MessageMonitorFilterStatus {

    ALL,
    SUCCESSFUL,
    FAILED,
    IN_PROCESS,
    CANCELLED;

    /**
     * Every status except ALL, as a new modifiable list.
     */
    public static List<MessageMonitorFilterStatus> supportedStatuses() {
        return new ArrayList<>(Arrays.stream(values()).filter(status -> status != ALL).toList());
    }
}
