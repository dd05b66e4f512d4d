/*
 * Lists every column a B2B preset may show, pairing each constant with the label shown to users.
 * Column keys are the constant names, not the labels. A set of those names is built once at class
 * load, so isValidColumnKey and getAllColumnKeys can check or hand out keys without walking
 * values() on each call. Adding a constant makes its name a valid key with no other change.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Enum defining all available B2B columns for preset configurations.
 * Each column has a unique key (enum constant name) and a user-friendly label.
 */
public enum B2BPresetColumnRegistry {

    /**
     * Declaration order fixes values() and ordinal(), but the key set built below keeps no order.
     * Callers that need a stable column order must take it from values() rather than from
     * getAllColumnKeys.
     */
    TECHNICAL_NAME("Technical Name"),
    B2B_SCENARIO_NAME("B2B Scenario"),
    AGREEMENT_NAME("Agreement"),
    AGREEMENT_ACTIVE_VERSION("Agreement Active Version"),
    AGREEMENT_LATEST_VERSION("Agreement Latest Version"),
    AGREEMENT_LATEST_VERSION_OCCURRENCE("Agreement Latest Version Occurrence"),
    AGREEMENT_LATEST_VERSION_OCCURRENCE_NOTES("Agreement Latest Version Occurrence Notes"),
    AGREEMENT_TEMPLATE_NAME("Agreement Template"),
    AGREEMENT_TEMPLATE_VERSION("Agreement Template Version"),

    TRADING_PARTNER_NAME("Trading Partner"),
    TRADING_PARTNER_COUNTRY("Trading Partner Country/Region Code"),
    COMMUNICATION_PARTNER_NAME("Communication Partner"),
    COMMUNICATION_PARTNER_COUNTRY("Communication Partner Country/Region Code"),
    COMPANY_OR_SUBSIDIARY_NAME("Company/Subsidiary"),
    COMPANY_OR_SUBSIDIARY_COUNTRY("Company/Subsidiary Country/Region Code"),
    DIRECTION("Direction"),
    ACTIVATED("Activated"),
    UPDATE_STATUS("Update Status"),

    PD_PARTNER("Partner Directory"),

    /**
     * INITIATOR and REACTOR keep their own names as keys while their labels read Sender and
     * Receiver, so stored presets refer to them as INITIATOR and REACTOR.
     */
    INITIATOR("Sender"),
    SENDER_COMMUNICATION_CHANNEL_NAME("Sender Communication"),
    SENDER_SYSTEM_PURPOSE("Sender System Purpose"),
    SENDER_ADAPTER_TYPE("Sender Adapter Type"),
    SENDER_TYPE_SYSTEM("Sender Type System"),
    SENDER_TYPE_SYSTEM_VERSION("Sender Type System Version"),
    SENDER_DOCUMENT_STANDARD("Sender Document Standard"),
    SENDER_MESSAGE_TYPE("Sender Message Type"),
    SENDER_MESSAGE_VERSION("Sender Message Version"),
    SENDER_PAYLOAD_ARCHIVED("Sender Archive Payload"),
    REACTOR("Receiver"),
    RECEIVER_COMMUNICATION_CHANNEL_NAME("Receiver Communication"),
    RECEIVER_SYSTEM_PURPOSE("Receiver System Purpose"),
    RECEIVER_ADAPTER_TYPE("Receiver Adapter Type"),
    RECEIVER_TYPE_SYSTEM("Receiver Type System"),
    RECEIVER_TYPE_SYSTEM_VERSION("Receiver Type System Version"),
    RECEIVER_DOCUMENT_STANDARD("Receiver Document Standard"),
    RECEIVER_MESSAGE_TYPE("Receiver Message Type"),
    RECEIVER_MESSAGE_VERSION("Receiver Message Version"),
    RECEIVER_PAYLOAD_ARCHIVED("Receiver Archive Payload"),
    INITIATOR_SENDER_ID("Sender Identifier on Sender side"),
    INITIATOR_SENDER_QUALIFIER("Sender Identifier Qualifier on Sender side"),
    INITIATOR_RECEIVER_ID("Receiver Identifier on Sender side"),
    INITIATOR_RECEIVER_QUALIFIER("Receiver Identifier Qualifier on Sender side"),
    REACTOR_SENDER_ID("Sender Identifier on Receiver side"),
    REACTOR_SENDER_QUALIFIER("Sender Identifier Qualifier on Receiver side"),
    REACTOR_RECEIVER_ID("Receiver Identifier on Receiver side"),
    REACTOR_RECEIVER_QUALIFIER("Receiver Identifier Qualifier on Receiver side"),

    MAIN_IFLOW_TECHNICAL_NAME("Main Flow"),
    MAIN_IFLOW_RUNTIME_STATUS("Main Flow Runtime Status"),
    MAIN_IFLOW_RUNTIME_VERSION("Main Flow Runtime Version"),
    MAIN_IFLOW_DESIGN_VERSION("Main Flow Design Version"),
    PRE_IFLOW_TECHNICAL_NAME("Pre Flow"),
    PRE_IFLOW_RUNTIME_STATUS("Pre Flow Runtime Status"),
    PRE_IFLOW_RUNTIME_VERSION("Pre Flow Runtime Version"),
    PRE_IFLOW_DESIGN_VERSION("Pre Flow Design Version"),
    POST_IFLOW_TECHNICAL_NAME("Post Flow"),
    POST_IFLOW_RUNTIME_STATUS("Post Flow Runtime Status"),
    POST_IFLOW_RUNTIME_VERSION("Post Flow Runtime Version"),
    POST_IFLOW_DESIGN_VERSION("Post Flow Design Version"),

    MAG_NAME("MAG"),
    MAG_USAGE("MAG Usage"),
    MAG_MAPPING_TYPE("MAG Mapping Type"),
    MAG_NEWEST_DESIGN_STATUS("MAG Newest Design Status"),
    MAG_ASSIGNED_STATUS("MAG Assigned Status"),
    MAG_NEWEST_DESIGN_VERSION("MAG Newest Design Version"),
    MAG_ASSIGNED_VERSION("MAG Assigned Version"),
    SENDER_MIG_NAME("Sender MIG"),
    SENDER_MIG_NEWEST_DESIGN_STATUS("Sender MIG Newest Design Status"),
    SENDER_MIG_ASSIGNED_STATUS("Sender MIG Assigned Status"),
    SENDER_MIG_NEWEST_DESIGN_VERSION("Sender MIG Newest Design Version"),
    SENDER_MIG_ASSIGNED_VERSION("Sender MIG Assigned Version"),
    RECEIVER_MIG_NAME("Receiver MIG"),
    RECEIVER_MIG_NEWEST_DESIGN_STATUS("Receiver MIG Newest Design Status"),
    RECEIVER_MIG_ASSIGNED_STATUS("Receiver MIG Assigned Status"),
    RECEIVER_MIG_NEWEST_DESIGN_VERSION("Receiver MIG Newest Design Version"),
    RECEIVER_MIG_ASSIGNED_VERSION("Receiver MIG Assigned Version"),

    /**
     * The count and date columns close the list, and their labels drop the COUNT and DATE parts of
     * their keys, so label and key cannot be derived from each other.
     */
    AGENT_TEST_CASES_COUNT("Agent Test Cases"),
    LINKED_TEST_CASES_COUNT("Linked Test Cases"),
    RECORDING_REQUESTS_COUNT("Recordings"),
    LAST_SYNC_DATE("Last Sync Date"),
    MODIFICATION_DATE("Modification Date");

    /**
     * Static fields of an enum are initialized only after every constant exists, so values() here
     * already holds every column. The set stores names such as TECHNICAL_NAME, not labels such as
     * Technical Name.
     */
    private static final Set<String> ALL_COLUMN_KEYS = Arrays.stream(values())
        .map(Enum::name)
        .collect(Collectors.toSet());

    /**
     * Text shown to users only; it is never used as a key and isValidColumnKey never checks it.
     */
    private final String displayLabel;

    B2BPresetColumnRegistry(String displayLabel) {
        this.displayLabel = displayLabel;
    }

    public String getDisplayLabel() {
        return displayLabel;
    }

    /**
     * Matching is exact and case-sensitive against constant names: TECHNICAL_NAME passes, while
     * technical_name or the label Technical Name fails.
     */
    public static boolean isValidColumnKey(String key) {
        return ALL_COLUMN_KEYS.contains(key);
    }

    /**
     * Returns the set instance built at class load, the same object on every call, rather than a
     * new set.
     */
    public static Set<String> getAllColumnKeys() {
        return ALL_COLUMN_KEYS;
    }
}
