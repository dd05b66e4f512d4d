package com.garravan.irt.common.dto.synchronization;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Sent when a synchronization run ends; carries the headers its request was given, so the
 * requester (scenario preparation, migration, business entity process ...) finds its own context.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class SynchronizationFinishedEvent implements Serializable {

    private String synchronizationId;
    private String agentId;
    private String organizationId;
    private boolean synchronizationFailed;
    private Map<String, Object> eventHeaders = new HashMap<>();

    /**
     * Keys of eventHeaders; DESTINATION names the endpoint the event is routed to.
     */
    public enum EventHeader {
        DESTINATION,
        SCENARIO_PREPARATION_REQUEST_ID,
        BUSINESS_ENTITY_PROCESS_ID,
        AGREEMENT_ACTION_PROCESS_ID,
        MIGRATION_POST_PROCESSING_DATA
    }
}
