package com.garravan.irt.common.dto.synchronization;

import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Restricts an API Management synchronization to the named objects per type; a type without an
 * entry is synchronized entirely.
 */
@Getter
@Setter
@ToString
public class ApiManagementTrackedObjectsSynchronizationFilter extends TrackedObjectsSynchronizationFilter {

    private Map<TrackedObjectType, Set<String>> objectTypeToObjectNamesMap = new HashMap<>();

    @Override
    public String getType() {
        return API_MANAGEMENT_FILTER_TYPE;
    }

    @Override
    public boolean isApplicableToAgentPlatform(Platform platform) {
        return Platform.API_MANAGEMENT.equals(platform);
    }

    public void addTrackedObjectName(String trackedObjectName, TrackedObjectType trackedObjectType) {
        objectTypeToObjectNamesMap.computeIfAbsent(trackedObjectType, type -> new HashSet<>()).add(trackedObjectName);
    }

    /**
     * A type restricted on only one side stays restricted to that side's names; a type
     * unrestricted on either side becomes unrestricted.
     */
    @Override
    public void mergeWithSynchronizationFilter(TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter) {
        if (!(trackedObjectsSynchronizationFilter instanceof ApiManagementTrackedObjectsSynchronizationFilter another)) {
            return;
        }
        Set<TrackedObjectType> objectTypes = new HashSet<>(objectTypeToObjectNamesMap.keySet());
        objectTypes.addAll(another.getObjectTypeToObjectNamesMap().keySet());
        Map<TrackedObjectType, Set<String>> merged = new HashMap<>();
        for (TrackedObjectType objectType : objectTypes) {
            Set<String> ownNames = objectTypeToObjectNamesMap.get(objectType);
            Set<String> anotherNames = another.getObjectTypeToObjectNamesMap().get(objectType);
            if (ownNames == null && objectTypeToObjectNamesMap.containsKey(objectType)
                || anotherNames == null && another.getObjectTypeToObjectNamesMap().containsKey(objectType)) {
                merged.put(objectType, null);
                continue;
            }
            Set<String> names = new HashSet<>();
            if (ownNames != null) {
                names.addAll(ownNames);
            }
            if (anotherNames != null) {
                names.addAll(anotherNames);
            }
            merged.put(objectType, names);
        }
        objectTypeToObjectNamesMap = merged;
    }

    @Override
    protected Set<String> getTrackedObjectNamesNotWrappingIntoNewSet(TrackedObjectType trackedObjectType) {
        return objectTypeToObjectNamesMap.get(trackedObjectType);
    }

    @Override
    public ApiManagementTrackedObjectsSynchronizationFilter copy() {
        ApiManagementTrackedObjectsSynchronizationFilter newFilter = new ApiManagementTrackedObjectsSynchronizationFilter();
        objectTypeToObjectNamesMap.forEach((objectType, names) ->
            newFilter.getObjectTypeToObjectNamesMap().put(objectType, names == null ? null : new HashSet<>(names))
        );
        return newFilter;
    }
}
