package com.garravan.irt.common.dto.synchronization;

/**
 * Steps of a tracked object synchronization run, in the order the synchronization route passes
 * them.
 */
public enum CttSynchronizationStage {
    READY_TO_START,
    CTT_OBJECTS_SYNCHRONIZATION,
    CHECKING_NOT_SYNCHRONIZED_SHARED_RESOURCES,
    CHECKING_NOT_SYNCHRONIZED_TRANSPORT_ITEMS,
    UPDATING_CPI_ENDPOINTS,
    LINKING_CTT_OBJECTS,
    INTEGRATION_OBJECTS_SYNCHRONIZATION,
    PRO_AGREEMENTS_LINKING,
    UPDATING_DISTRIBUTION_CONFIGURATION,
    SYNCHRONIZATION_FINISHED
}
