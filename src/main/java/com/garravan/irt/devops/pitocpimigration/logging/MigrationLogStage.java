package com.garravan.irt.devops.pitocpimigration.logging;

/**
 * The stage of a migration a log message was raised in.
 */
public enum MigrationLogStage {

    B2B_FORMATTING,
    CHANNEL_MAPPING_PROCESSING,
    FILE_CONTENT_CONVERTER_GENERATION,
    INTEGRATION_OBJECT_CONVERSION,
    LOCAL_PROCESSES_CREATION,
    MODULES_REPLACEMENT,
    QUERY_SOFTWARE_VERSION_COMPONENTS_MAP,
    RECEIVER_PROCESSING_HANDLING,
    SENDER_PROCESSING_HANDLING
}
