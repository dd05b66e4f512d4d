/*
 * Base for platform-specific synchronization filters, serialized by Jackson with a type property
 * whose value selects the subtype. Subclasses supply the raw name set for each type, and the
 * shared methods read it with a fixed meaning: null is unrestricted, empty means skip the type,
 * and a non-empty set lists the names to synchronize. getTrackedObjectNames returns a detached
 * copy, widened for packages with derived test-package names, and isCoveredBy compares two filters
 * type by type.
 */
package com.garravan.irt.common.dto.synchronization;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.util.CpiIntegrationConstants;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    property = "type"
)
@JsonSubTypes({
    @JsonSubTypes.Type(value = ApiManagementTrackedObjectsSynchronizationFilter.class, name = TrackedObjectsSynchronizationFilter.API_MANAGEMENT_FILTER_TYPE),
    @JsonSubTypes.Type(value = CpiTrackedObjectsSynchronizationFilter.class, name = TrackedObjectsSynchronizationFilter.CPI_FILTER_TYPE),
    @JsonSubTypes.Type(value = ApiHubTrackedObjectsSynchronizationFilter.class, name = TrackedObjectsSynchronizationFilter.API_HUB_TYPE)
})
public abstract class TrackedObjectsSynchronizationFilter implements Serializable {

    // These values must match the names in JsonSubTypes, since Jackson reads the type property to
    // pick the subclass.
    protected static final String API_MANAGEMENT_FILTER_TYPE = "api-management-filter";
    protected static final String CPI_FILTER_TYPE = "cpi-filter";
    protected static final String API_HUB_TYPE = "api-hub-filter";


    // Ignored in JSON so the getter does not write its own type property beside the one
    // JsonTypeInfo adds.
    @JsonIgnore
    public abstract String getType();

    public abstract boolean isApplicableToAgentPlatform(Platform platform);

    public abstract void mergeWithSynchronizationFilter(TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter);

    // May return null for an unrestricted type, or the subclass's own set rather than a copy; the
    // methods here only read it.
    protected abstract Set<String> getTrackedObjectNamesNotWrappingIntoNewSet(TrackedObjectType trackedObjectType);

    public Set<String> getTrackedObjectNames(TrackedObjectType trackedObjectType) {
        Set<String> objectNames = getTrackedObjectNamesNotWrappingIntoNewSet(trackedObjectType);
        // Never returns null: a null set becomes an empty one, so callers cannot tell unrestricted
        // from skipped through this method.
        Set<String> objectNamesWrappedIntoNewSet = objectNames != null ? new HashSet<>(objectNames) : new HashSet<>();

        if (TrackedObjectType.PACKAGE.equals(trackedObjectType)) {
            appendIrtTestPackageNames(objectNamesWrappedIntoNewSet);
        }

        return objectNamesWrappedIntoNewSet;
    }

    public boolean isSkipSynchronizationOfType(TrackedObjectType trackedObjectType) {
        Set<String> objectNames = getTrackedObjectNamesNotWrappingIntoNewSet(trackedObjectType);
        // True only for a non-null empty set; null means no restriction and gives false.
        return objectNames != null && objectNames.isEmpty();
    }

    // Tells whether everything this filter synchronizes for the type is also synchronized by
    // another, checked in order: this skips gives true, another skips gives false, another
    // unrestricted gives true, this unrestricted gives false, and otherwise a subset test decides.
    // Example: this {a} with another {a, b} gives true, and this {a, c} gives false.
    public boolean isCoveredBy(TrackedObjectsSynchronizationFilter another, TrackedObjectType trackedObjectType) {
        if (isSkipSynchronizationOfType(trackedObjectType)) {
            return true;
        }
        if (another.isSkipSynchronizationOfType(trackedObjectType)) {
            return false;
        }
        if (another.getTrackedObjectNamesNotWrappingIntoNewSet(trackedObjectType) == null) {
            return true;
        }
        if (getTrackedObjectNamesNotWrappingIntoNewSet(trackedObjectType) == null) {
            return false;
        }
        return another.getTrackedObjectNamesNotWrappingIntoNewSet(trackedObjectType).containsAll(getTrackedObjectNamesNotWrappingIntoNewSet(trackedObjectType));
    }
    
    public abstract TrackedObjectsSynchronizationFilter copy();

    private void appendIrtTestPackageNames(Set<String> packageNames) {
        // Derived names are gathered apart and added after the loop, since adding to packageNames
        // while iterating it would throw ConcurrentModificationException; names already recognized
        // as test packages get no derived name.
        Set<String> irtTestPackageNames = new HashSet<>();
        for (String packageName : packageNames) {
            if (!CpiIntegrationConstants.isIrtTestPackage(packageName)) {
                irtTestPackageNames.add(CpiIntegrationConstants.buildIrtPackageTechnicalName(packageName));
            }
        }
        packageNames.addAll(irtTestPackageNames);

    }
}
