package com.garravan.irt.common.dto.request;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Tracked objects whose related objects are attached to a ticket as well.
 */
@Getter
@Setter
@ToString
public class AttachDependentObjectsRequest {

    private List<String> trackedObjectIds = new ArrayList<>();
    /**
     * For a configuration scenario, attach only the objects it links directly.
     */
    private boolean resolveOnlyDirectlyLinkedObjectsForConfigurationScenario;
}
