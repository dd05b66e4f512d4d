package com.garravan.irt.devops.transport.transportprocess.domain;

/**
 * Kind of work a transport process does on the target.
 */
public enum TransportProcessType {
    IMPORT,
    ROLLBACK,
    BATCH_IMPORT,
    BATCH_ROLLBACK,
    TRANSPORT_PROCESS_COMPLETION,
    PI_ID_WS_IMPORT_WITHOUT_CHANGELIST_ACTIVATION,
    PI_ID_WS_BATCH_IMPORT_WITHOUT_CHANGELIST_ACTIVATION,
    PI_ID_WS_IMPORT_CHANGELIST_ACTIVATION,
    PI_FILE_OR_CTS_TRANSPORTS_CHECK_IMPORT;

    public boolean isRollback() {
        return this == ROLLBACK || this == BATCH_ROLLBACK;
    }

    public boolean isBatch() {
        return this == BATCH_IMPORT || this == BATCH_ROLLBACK || this == PI_ID_WS_BATCH_IMPORT_WITHOUT_CHANGELIST_ACTIVATION;
    }

    public boolean isBatchImport() {
        return this == BATCH_IMPORT || this == PI_ID_WS_BATCH_IMPORT_WITHOUT_CHANGELIST_ACTIVATION;
    }

    public boolean isTransportProcessCompletion() {
        return this == TRANSPORT_PROCESS_COMPLETION || this == PI_ID_WS_IMPORT_CHANGELIST_ACTIVATION;
    }

    public boolean isPiIntegrationDirectoryImportWithoutChangelistActivation() {
        return this == PI_ID_WS_IMPORT_WITHOUT_CHANGELIST_ACTIVATION || this == PI_ID_WS_BATCH_IMPORT_WITHOUT_CHANGELIST_ACTIVATION;
    }

    public boolean isPiIntegrationDirectoryImportChangelistActivation() {
        return this == PI_ID_WS_IMPORT_CHANGELIST_ACTIVATION;
    }

    public boolean isPiFileOrCtsTransportsCheckImport() {
        return this == PI_FILE_OR_CTS_TRANSPORTS_CHECK_IMPORT;
    }
}
