package com.garravan.irt.common.model.enumeration;

/**
 * Kind of configuration kept in the external configuration store.
 */
public enum ExternalConfigurationStoreEntryType {

    INT_OBJECT_TEST_CONFIG,
    INT_OBJECT_REC_CONFIG,
    ORGANIZATION_PROGRESS_EVENTS,
    PI_TO_CPI_MIGRATION_CONFIG,
    TESTING_TEMPLATE_RUN_MAPPING_CONFIG;
}
