package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.IntegrationObjectType;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search criteria of integration objects; the init flags say which related data is loaded with them.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class IntegrationObjectSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> integrationObjectIds;
    private List<String> integrationObjectHashes;
    private List<String> trackedObjectGroupIds;
    private String agentId;
    private String technicalName;
    private IntegrationObjectType objectType;
    private Boolean deleted;
    private boolean initObjectData;
    private boolean initTestConfiguration;
    private boolean initRecordingConfiguration;

    public IntegrationObjectSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public IntegrationObjectSearchCriteria(String organizationId, List<String> integrationObjectIds, List<String> integrationObjectHashes, List<String> trackedObjectGroupIds, String agentId, String technicalName, IntegrationObjectType objectType, Boolean deleted, boolean initObjectData, boolean initTestConfiguration, boolean initRecordingConfiguration) {
        super(organizationId);
        this.integrationObjectIds = integrationObjectIds;
        this.integrationObjectHashes = integrationObjectHashes;
        this.trackedObjectGroupIds = trackedObjectGroupIds;
        this.agentId = agentId;
        this.technicalName = technicalName;
        this.objectType = objectType;
        this.deleted = deleted;
        this.initObjectData = initObjectData;
        this.initTestConfiguration = initTestConfiguration;
        this.initRecordingConfiguration = initRecordingConfiguration;
    }

    /**
     * The builder, always seeded with the organization id.
     */
    public static IntegrationObjectSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }

    /**
     * A copy whose lists are new lists, so that a caller can replace them without touching the original.
     */
    public static IntegrationObjectSearchCriteria copyIntegrationObjectSearchCriteria(IntegrationObjectSearchCriteria source) {
        IntegrationObjectSearchCriteria copy = source.toBuilder().build();
        copy.integrationObjectIds = source.integrationObjectIds == null ? null : new ArrayList<>(source.integrationObjectIds);
        copy.integrationObjectHashes = source.integrationObjectHashes == null ? null : new ArrayList<>(source.integrationObjectHashes);
        copy.trackedObjectGroupIds = source.trackedObjectGroupIds == null ? null : new ArrayList<>(source.trackedObjectGroupIds);
        return copy;
    }
}
