package com.garravan.irt.common.facade;

/**
 * Shared CPI resources (resources used by several iFlows).
 */
public interface SharedResourceManagementServiceFacade {

    /**
     * Records the PI object a migrated shared resource came from, on every version of its group.
     */
    void updateSourcePiTrackedObjectIdOfSharedResource(String sharedResourceGroupId, String sourcePiTrackedObjectId, String organizationId);
}
