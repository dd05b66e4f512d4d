package com.garravan.irt.common.model.ctt.taggingrule;

import com.garravan.irt.common.model.TrackedObject;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * No criteria: every tracked object is in scope.
 */
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class NullObjectScopeCriteria implements ObjectScopeCriteria {

    @Override
    public String getType() {
        return NULL_FILTER_TYPE;
    }

    @Override
    public List<TrackedObject> filterTrackedObjectsAccordingToObjectScopeCriteria(List<TrackedObject> trackedObjects) {
        return trackedObjects == null ? new ArrayList<>() : new ArrayList<>(trackedObjects);
    }

    @Override
    public boolean atLeastOnePropertyExists() {
        return false;
    }
}
