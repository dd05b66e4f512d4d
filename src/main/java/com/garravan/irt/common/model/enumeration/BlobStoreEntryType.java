package com.garravan.irt.common.model.enumeration;

/**
 * What a blob store entry holds.
 */
public enum BlobStoreEntryType {

    MESSAGE_PAYLOAD,
    UPLOADED_MESSAGE,
    TRACKED_OBJECT_PAYLOAD,
    CPI_IFLOW_ARCHIVE,
    API_PROXY_ARCHIVE,
    ALERT_ATTACHMENT,
    MIGRATION_SETTINGS,
    TRANSPORT_ITEM_CHANGES_OVERVIEW,
    TICKET_REPORT,
    TESTING_TEMPLATE_RUN_REPORT;
}
