package com.garravan.irt.dao.dto;

import com.garravan.irt.common.model.TrackedObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * What deleting one version of a tracked object left behind: the next and previous versions that
 * were rewired to each other (null for a missing side), or, when the deleted version was the only
 * one of its chain, the flag that the whole object is gone.
 */
@Getter
@Setter
@NoArgsConstructor
public class UpdatedNeighbourTrackedObjects {

    private TrackedObject nextTrackedObject;
    private TrackedObject previousTrackedObject;
    private boolean lastVersionDeleted;

    public UpdatedNeighbourTrackedObjects(boolean lastVersionDeleted) {
        this.lastVersionDeleted = lastVersionDeleted;
    }

    public UpdatedNeighbourTrackedObjects(TrackedObject nextTrackedObject, TrackedObject previousTrackedObject) {
        this.nextTrackedObject = nextTrackedObject;
        this.previousTrackedObject = previousTrackedObject;
    }
}
