package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.dto.filter.TrackedObjectFilter;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search criteria of tracked objects; "last objects" are the versions with no next version.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class TrackedObjectSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> trackedObjectIds;
    private List<String> groupIds;
    private String agentId;
    private List<RegistryType> registryTypes;
    private List<TrackedObjectType> objectTypes;
    private List<TrackedObjectType> excludedTrackedObjectTypes;
    private List<String> objectNames;
    private List<String> objectDisplayedNames;
    private List<String> externalIds;
    private List<String> externalVersionIds;
    private List<String> correlationExternalIds;
    private List<String> swcNames;
    private Date fromLastChangeDate;
    private Boolean isDeleted;
    private Boolean isLastObjects;
    private Boolean isActualVersion;
    private TrackedObjectFilter trackedObjectFilter;
    /**
     * True: only released design versions (not the editable "Active" draft of a CPI artifact).
     */
    private Boolean isReleasedVersions;

    public TrackedObjectSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public TrackedObjectSearchCriteria(String organizationId, List<String> trackedObjectIds, List<String> groupIds, String agentId, List<RegistryType> registryTypes, List<TrackedObjectType> objectTypes, List<TrackedObjectType> excludedTrackedObjectTypes, List<String> objectNames, List<String> objectDisplayedNames, List<String> externalIds, List<String> externalVersionIds, List<String> correlationExternalIds, List<String> swcNames, Date fromLastChangeDate, Boolean isDeleted, Boolean isLastObjects, Boolean isActualVersion, TrackedObjectFilter trackedObjectFilter) {
        super(organizationId);
        this.trackedObjectIds = trackedObjectIds;
        this.groupIds = groupIds;
        this.agentId = agentId;
        this.registryTypes = registryTypes;
        this.objectTypes = objectTypes;
        this.excludedTrackedObjectTypes = excludedTrackedObjectTypes;
        this.objectNames = objectNames;
        this.objectDisplayedNames = objectDisplayedNames;
        this.externalIds = externalIds;
        this.externalVersionIds = externalVersionIds;
        this.correlationExternalIds = correlationExternalIds;
        this.swcNames = swcNames;
        this.fromLastChangeDate = fromLastChangeDate;
        this.isDeleted = isDeleted;
        this.isLastObjects = isLastObjects;
        this.isActualVersion = isActualVersion;
        this.trackedObjectFilter = trackedObjectFilter;
    }

    /**
     * The builder, always seeded with the organization id.
     */
    public static TrackedObjectSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }

    /**
     * Only the versions that are not deleted and have no next version.
     */
    public void useAliveActualVersion() {
        this.isDeleted = false;
        this.isLastObjects = true;
    }

    /**
     * Lombok completes this builder.
     */
    public static class TrackedObjectSearchCriteriaBuilder {

        /**
         * Only the versions that are not deleted and have no next version.
         */
        public TrackedObjectSearchCriteriaBuilder useAliveActualVersion() {
            this.isDeleted = false;
            this.isLastObjects = true;
            return this;
        }

        private Boolean isReleasedVersions;

        public TrackedObjectSearchCriteriaBuilder isReleasedVersions(boolean isReleasedVersions) {
            this.isReleasedVersions = isReleasedVersions;
            return this;
        }

        public TrackedObjectSearchCriteria build() {
            TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId, trackedObjectIds, groupIds, agentId,
                registryTypes, objectTypes, excludedTrackedObjectTypes, objectNames, objectDisplayedNames, externalIds,
                externalVersionIds, correlationExternalIds, swcNames, fromLastChangeDate, isDeleted, isLastObjects,
                isActualVersion, trackedObjectFilter);
            criteria.setIsReleasedVersions(isReleasedVersions);
            return criteria;
        }
    }
}
