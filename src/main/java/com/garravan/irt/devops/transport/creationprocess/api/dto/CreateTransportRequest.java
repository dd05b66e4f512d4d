package com.garravan.irt.devops.transport.creationprocess.api.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One transport to create: the landscape, the tickets it carries and their tracked objects.
 */
@Getter
@Setter
@ToString
public class CreateTransportRequest implements Serializable {

    private String requestId;
    /**
     * Id of the start-transports process this request belongs to.
     */
    private String startTransportRequestId;
    private String landscapeId;
    private List<String> ticketIds = new ArrayList<>();
    private List<String> trackedObjectIds = new ArrayList<>();
    /**
     * For PI landscapes with CTS: the child transport id to the tracked objects it holds.
     */
    private Map<String, List<String>> ctsChildIdToTrackedObjectIds = new LinkedHashMap<>();
}
