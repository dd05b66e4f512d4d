/*
 * Holds per-object-type name restrictions for CPI synchronization, a second map of names already
 * synchronized, and a set of packages to synchronize entirely. A null name set for a type means no
 * restriction. An empty set makes the inherited isSkipSynchronizationOfType report the type as
 * skipped, and init leaves every init type in that state. Callers fill the filter through the add
 * and set methods, combine filters with mergeWithSynchronizationFilter, and take independent
 * snapshots with copy.
 */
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
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
@Getter
@Setter
@ToString
public class CpiTrackedObjectsSynchronizationFilter extends TrackedObjectsSynchronizationFilter {


    /**
     * Init fixes the keys, and the add and set methods reject any other type, though merge can add
     * keys and store null values here.
     */
    private Map<TrackedObjectType, Set<String>> objectTypeToObjectNamesMap;
    /**
     * Init gives it the same keys as the names map, but merge always stores a non-null set here,
     * even when neither side had one.
     */
    private Map<TrackedObjectType, Set<String>> objectTypeToAlreadySynchronizedObjectNamesMap;

    private Set<String> packageNamesToSynchronizeEntirely;


    /**
     * Starts with an empty set for each init type, so a new filter skips all of those types until
     * names are added.
     */
    public CpiTrackedObjectsSynchronizationFilter() {
        initObjectTypeToObjectNamesMap();

    }

    @Override
    public String getType() {
        return CPI_FILTER_TYPE;
    }

    @Override
    public boolean isApplicableToAgentPlatform(Platform platform) {
        return Platform.CPI.equals(platform);
    }

    @Override
    public void mergeWithSynchronizationFilter(TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter) {
        // A filter of another subtype is ignored and leaves this one unchanged.
        if (!(trackedObjectsSynchronizationFilter instanceof CpiTrackedObjectsSynchronizationFilter tempCpiTrackedObjectsSynchronizationFilter)) {
            return;
        }

        // Merging replaces each set with a fresh union of both filters, so types missing from this
        // filter's maps are added here even though init never created them. A type without names
        // (null) on either side is not restricted there, so it stays null in the merged names map.
        for (TrackedObjectType objectType : TrackedObjectType.getCpiObjectTypesWhichCanBeUsedInCpiSynchronizationFilterIncludingPackage()) {
            if (objectTypeToObjectNamesMap.get(objectType) == null
                || tempCpiTrackedObjectsSynchronizationFilter.getObjectTypeToObjectNamesMap().get(objectType) == null) {
                objectTypeToObjectNamesMap.put(objectType, null);
            } else {
                // For PACKAGE, the other side's names come through getTrackedObjectNames, so they
                // already include the derived test-package names, and those land in this map too.
                mergeObjectNames(
                    tempCpiTrackedObjectsSynchronizationFilter.getTrackedObjectNames(objectType),
                    objectTypeToObjectNamesMap,
                    objectType
                );
            }
            // Unlike the names map, this merge never yields null: if both sides lack the type, an
            // empty set is stored.
            mergeObjectNames(
                tempCpiTrackedObjectsSynchronizationFilter.getObjectTypeToAlreadySynchronizedObjectNamesMap().get(objectType),
                objectTypeToAlreadySynchronizedObjectNamesMap,
                objectType
            );
        }

        // Only the other side's set is checked for null; this filter's own set is expected to be
        // the non-null one init creates.
        if (tempCpiTrackedObjectsSynchronizationFilter.getPackageNamesToSynchronizeEntirely() != null) {
            packageNamesToSynchronizeEntirely.addAll(tempCpiTrackedObjectsSynchronizationFilter.getPackageNamesToSynchronizeEntirely());
        }

    }

    /**
     * Throws for a type that init did not register and no merge has added; the type's set must
     * also be non-null for the add to succeed.
     */
    public void addTrackedObjectName(String trackedObjectName, TrackedObjectType trackedObjectType) {
        if (!objectTypeToObjectNamesMap.containsKey(trackedObjectType)) {
            throw new IllegalArgumentException("Unexpected object type: " + trackedObjectType);
        }
        objectTypeToObjectNamesMap.get(trackedObjectType).add(trackedObjectName);
    }

    public void addPackageToSynchronizeEntirely(String packageTechnicalName) {
        packageNamesToSynchronizeEntirely.add(packageTechnicalName);
    }

    /**
     * Adds to the existing set rather than replacing it, so calls with {a} and then {b} leave {a,
     * b}.
     */
    public void setTrackedObjectNames(Set<String> trackedObjectName, TrackedObjectType trackedObjectType) {
        if (!objectTypeToObjectNamesMap.containsKey(trackedObjectType)) {
            throw new IllegalArgumentException("Unexpected object type: " + trackedObjectType);
        }
        objectTypeToObjectNamesMap.get(trackedObjectType).addAll(trackedObjectName);
    }

    /**
     * Same key check as for the names map, but against the already-synchronized map; names are
     * added to the set, not swapped in.
     */
    public void setAlreadySynchronizedTrackedObjectNames(Set<String> trackedObjectName, TrackedObjectType trackedObjectType) {
        if (!objectTypeToAlreadySynchronizedObjectNamesMap.containsKey(trackedObjectType)) {
            throw new IllegalArgumentException("Unexpected object type: " + trackedObjectType);
        }
        objectTypeToAlreadySynchronizedObjectNamesMap.get(trackedObjectType).addAll(trackedObjectName);
    }

    /**
     * Replaces both maps and the package set with new instances rather than emptying them, so sets
     * obtained earlier through getters keep their old contents and no longer belong to this
     * filter.
     */
    public void clear() {
        initObjectTypeToObjectNamesMap();
    }

    /**
     * Each name set is copied into a new set, so adding a name through one filter does not show up
     * in the other. The package set is also copied element by element.
     */
    @Override
    public CpiTrackedObjectsSynchronizationFilter copy() {
        // The constructor pre-fills empty sets for init types, and the forEach then overwrites
        // every entry this filter has, including null ones, so the copy keeps the unrestricted
        // state.
        CpiTrackedObjectsSynchronizationFilter newFilter = new CpiTrackedObjectsSynchronizationFilter();
        objectTypeToObjectNamesMap.forEach((type, names) ->
            newFilter.getObjectTypeToObjectNamesMap().put(type, names == null ? null : new HashSet<>(names)));
        objectTypeToAlreadySynchronizedObjectNamesMap.forEach((type, names) ->
            newFilter.getObjectTypeToAlreadySynchronizedObjectNamesMap().put(type, names == null ? null : new HashSet<>(names)));
        newFilter.getPackageNamesToSynchronizeEntirely().addAll(packageNamesToSynchronizeEntirely);
        return newFilter;
    }

    @Override
    protected Set<String> getTrackedObjectNamesNotWrappingIntoNewSet(TrackedObjectType trackedObjectType) {
        // A type with no key returns null after the warning, which the base class treats as
        // unrestricted rather than skipped.
        if (!objectTypeToObjectNamesMap.containsKey(trackedObjectType)) {
            log.warn("Tracked object type {} is not expected in getTrackedObjectNamesNotWrappingIntoNewSet method", trackedObjectType);
        }
        return objectTypeToObjectNamesMap.get(trackedObjectType);
    }

    /**
     * Null and empty sets both count as having no TPM objects, so an unrestricted TPM type does
     * not make this true.
     */
    public boolean hasAnyCloudTpmObjects() {
        return TrackedObjectType.getCloudTpmObjectTypes().stream()
            .map(objectTypeToObjectNamesMap::get)
            .anyMatch(CollectionUtils::isNotEmpty);
    }

    /**
     * True only when PD_PARTNER has at least one name and every parameter and alternative-partner
     * type is null or empty; here null counts as empty, even though elsewhere it means
     * unrestricted.
     */
    public boolean hasPdPartnersOnlyWithEmptyPartnerDirectoryParameterAndAlternativePartner() {
        Set<String> pdPartnerNames = objectTypeToObjectNamesMap.get(TrackedObjectType.PD_PARTNER);
        boolean hasPdPartnerObjects = CollectionUtils.isNotEmpty(pdPartnerNames);
        boolean arePartnerDirectoryParametersEmpty = TrackedObjectType.getPartnerDirectoryParameterAndAlternativePartnerObjectTypes()
            .stream()
            .map(objectTypeToObjectNamesMap::get)
            .allMatch(CollectionUtils::isEmpty);
        return hasPdPartnerObjects && arePartnerDirectoryParametersEmpty;
    }

    /**
     * Builds a new set instead of adding in place, so the other filter's set is never shared: an
     * existing null plus an incoming {x} gives {x}, and null on both sides gives an empty set.
     */
    private void mergeObjectNames(
        Set<String> objectNamesFromAnotherFilter,
        Map<TrackedObjectType, Set<String>> objectTypeToObjectNamesMap,
        TrackedObjectType objectType
    ) {
        Set<String> tempNames = new HashSet<>();

        if (objectTypeToObjectNamesMap.get(objectType) != null) {
            tempNames.addAll(objectTypeToObjectNamesMap.get(objectType));
        }

        if (objectNamesFromAnotherFilter != null) {
            tempNames.addAll(objectNamesFromAnotherFilter);
        }

        objectTypeToObjectNamesMap.put(objectType, tempNames);
    }

    /**
     * Both maps get keys only for the init type list; merge iterates its own type list and can add
     * further keys.
     */
    private void initObjectTypeToObjectNamesMap() {
        objectTypeToObjectNamesMap = new HashMap<>();
        objectTypeToAlreadySynchronizedObjectNamesMap = new HashMap<>();
        packageNamesToSynchronizeEntirely = new HashSet<>();

        for (TrackedObjectType objectType : TrackedObjectType.getCpiObjectTypesWhichCanBeUsedDuringInitOfCpiSynchronizationFilter()) {
            objectTypeToObjectNamesMap.put(objectType, new HashSet<>());
            objectTypeToAlreadySynchronizedObjectNamesMap.put(objectType, new HashSet<>());
        }
    }


}
