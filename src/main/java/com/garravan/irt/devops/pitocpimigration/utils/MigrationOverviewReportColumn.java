package com.garravan.irt.devops.pitocpimigration.utils;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The columns of the migration overview and PI landscape reports; the message status columns are named as the
 * message statistics name the statuses.
 */
@Getter
@RequiredArgsConstructor
public enum MigrationOverviewReportColumn {

    CANCELED_WITH_ERRORS("Canceled with Errors"),
    COPIED("Copied"),
    DELIVERING("Delivering"),
    EXCEL_REPORT_GENERATION_ERROR("Excel Report Generation Error"),
    FUNCTION_LIBRARIES("Function Libraries"),
    HOLDING("Holding"),
    IMPORTED_ARCHIVES("Imported Archives"),
    MAPPING_CHALLENGES("Mapping Challenges"),
    MIGRATED("Migrated"),
    NUMBER("#"),
    OPERATION_MAPPING_CONTENT("Operation Mapping Content"),
    OPERATION_MAPPING_NAME("Operation Mapping Name"),
    PI_OBJECT("PI Object"),
    PI_TEST_CASES("PI Test Cases"),
    RECEIVER_ADAPTER_CONFIGURATION("Receiver Adapter Configuration"),
    RECEIVER_BPM("Receiver BPM"),
    RECEIVER_CHANNEL("Receiver Channel"),
    RECEIVER_ERROR("Receiver Error"),
    RECEIVER_MESSAGE_PROTOCOL("Receiver Message Protocol"),
    RECEIVER_MODULES("Receiver Modules"),
    RECEIVER_PARTY("Receiver Party"),
    RECEIVER_STATUS("Receiver Status"),
    RECEIVER_SYSTEM("Receiver System"),
    RECEIVER_TAGS("Receiver Tags"),
    RECEIVER_TRANSPORT_PROTOCOL("Receiver Transport Protocol"),
    RECEIVER_TYPE("Receiver Type"),
    SAP_SYSTEM("SAP System"),
    SCENARIO_TYPE("Scenario Type"),
    SENDER_ADAPTER_CONFIGURATION("Sender Adapter Configuration"),
    SENDER_BPM("Sender BPM"),
    SENDER_CHANNEL("Sender Channel"),
    SENDER_ERROR("Sender Error"),
    SENDER_MESSAGE_PROTOCOL("Sender Message Protocol"),
    SENDER_MODULES("Sender Modules"),
    SENDER_PARTY("Sender Party"),
    SENDER_STATUS("Sender Status"),
    SENDER_SYSTEM("Sender System"),
    SENDER_TAGS("Sender Tags"),
    SENDER_TRANSPORT_PROTOCOL("Sender Transport Protocol"),
    SENDER_TYPE("Sender Type"),
    SUCCESSFUL("Successful"),
    SYSTEM_ERROR("System Error"),
    TO_BE_DELIVERED("To be Delivered"),
    TYPE("Type"),
    WAITING("Waiting");

    private final String columnName;
}
