/*
 * Defines message processing types, three plain ones, three bridge variants and UNDEFINED, each
 * with a title and a short name, plus lookups and classification helpers. Exact lookups by title
 * or short name throw when nothing matches, while the partial short-name search and the JSON
 * creator can return null. getMessageProcessingTypeFromScenarioProcessingTypeAndStage turns a
 * scenario type plus a processing stage into the plain type of the message at that stage, and
 * resolveLogConditionValue reduces that result to a code. getBridgeProcessingTypeByProcessingType
 * goes the other way, from a plain type to its bridge.
 */
package com.garravan.irt.common.model.enumeration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import tools.jackson.databind.JsonNode;

/**
 * With the OBJECT shape, Jackson writes each constant as an object built from its getters, title
 * and shortName, and fromValue reads the title back.
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum ProcessingType {
    UNDEFINED("Undefined", "Undefined"),
    EXACTLY_ONCE("ExactlyOnce", "EO"),
    EXACTLY_ONCE_IN_ORDER("ExactlyOnceInOrder", "EOIO"),
    BEST_EFFORT("BestEffort", "BE"),
    ASYNC_SYNC_BRIDGE_EO("AsyncSyncBridgeEO", "EO (Async/Sync Bridge)"),
    ASYNC_SYNC_BRIDGE_EOIO("AsyncSyncBridgeEOIO", "EOIO (Async/Sync Bridge)"),
    SYNC_ASYNC_BRIDGE("SyncAsyncBridge", "BE (Sync/Async Bridge)");

    /**
     * Every title differs from its constant name, for example EXACTLY_ONCE has the title
     * "ExactlyOnce", so fromTitle and matching by name() are not interchangeable.
     */
    private String title;
    /**
     * Each bridge label contains its plain label, for example "EO (Async/Sync Bridge)", which
     * matters for the substring search below.
     */
    private String shortName;

    ProcessingType(String title, String shortName) {
        this.title = title;
        this.shortName = shortName;
    }

    public String getTitle() {
        return title;
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * Case-insensitive substring search over short names, in declaration order; null or blank
     * input gives null rather than an empty list. Example: "io" matches "EOIO" and "EOIO
     * (Async/Sync Bridge)", giving EXACTLY_ONCE_IN_ORDER and ASYNC_SYNC_BRIDGE_EOIO, while
     * "bridge" gives the three bridge constants.
     */
    public static List<ProcessingType> convertFromPartOfShortName(String partOfShortName) {
        if (StringUtils.isBlank(partOfShortName)) {
            return null;
        }
        List<ProcessingType> enumElements = new ArrayList<>();
        for (ProcessingType processingType : ProcessingType.values()) {
            if (StringUtils.containsIgnoreCase(processingType.shortName, partOfShortName)) {
                enumElements.add(processingType);
            }
        }
        return enumElements;
    }

    /**
     * Exact, case-sensitive match, so "eo" or null finds nothing and the method throws
     * IllegalArgumentException instead of returning null.
     */
    public static ProcessingType fromShortName(String shortName) {
        for (ProcessingType processingType : ProcessingType.values()) {
            if (processingType.getShortName().equals(shortName)) {
                return processingType;
            }
        }
        throw new IllegalArgumentException("Processing type with short name '" + shortName + "' doesn't exist!");
    }

    /**
     * Same contract as fromShortName but against titles, so "EO" is rejected here while
     * "ExactlyOnce" resolves.
     */
    public static ProcessingType fromTitle(String title) {
        for (ProcessingType processingType : ProcessingType.values()) {
            if (processingType.getTitle().equals(title)) {
                return processingType;
            }
        }
        throw new IllegalArgumentException("Processing type with title '" + title + "' doesn't exist!");
    }

    /**
     * Returns "2" when the stage-specific message type is best effort and "1" otherwise; for
     * example, SYNC_ASYNC_BRIDGE at AFTER_SENDER_MAPPING maps to EXACTLY_ONCE and gives "1".
     * Exceptions from the mapping propagate.
     */
    public static String resolveLogConditionValue(ProcessingType scenarioProcessingType, MessageProcessingStage stage) {
        ProcessingType messageProcessingType = getMessageProcessingTypeFromScenarioProcessingTypeAndStage(scenarioProcessingType, stage);
        if (messageProcessingType.equals(ProcessingType.BEST_EFFORT)) {
            return "2";
        }
        return "1";
    }

    public static ProcessingType getMessageProcessingTypeFromScenarioProcessingTypeAndStage(ProcessingType scenarioProcessingType, MessageProcessingStage stage) {
        // Plain types return themselves before the stage is examined, so any stage is accepted for
        // them; UNDEFINED passes this check and throws in the bridge switches.
        if (scenarioProcessingType.equals(EXACTLY_ONCE)
                || scenarioProcessingType.equals(EXACTLY_ONCE_IN_ORDER)
                || scenarioProcessingType.equals(BEST_EFFORT)) {
            return scenarioProcessingType;
        }

        // scenarioProcessingType is a type of asynchronous/synchronous bridge scenario in this place
        switch (stage) {
            // Across the four stages, ASYNC_SYNC_BRIDGE_EO and ASYNC_SYNC_BRIDGE_EOIO go to their
            // plain type, then BE, BE, EO, while SYNC_ASYNC_BRIDGE goes BE, EO, BE, BE; only this
            // first stage keeps EO and EOIO apart.
            case BEFORE_SENDER_MAPPING:
                // analyze request to bridge
                switch (scenarioProcessingType) {
                    case ASYNC_SYNC_BRIDGE_EO:
                        return EXACTLY_ONCE;
                    case ASYNC_SYNC_BRIDGE_EOIO:
                        return EXACTLY_ONCE_IN_ORDER;
                    case SYNC_ASYNC_BRIDGE:
                        return BEST_EFFORT;
                    default:
                        throw new IllegalArgumentException("Only bridge scenario type is expected here, but was: " + scenarioProcessingType.name());
                }
            case AFTER_SENDER_MAPPING:
                switch (scenarioProcessingType) {
                    case ASYNC_SYNC_BRIDGE_EO:
                    case ASYNC_SYNC_BRIDGE_EOIO:
                        return BEST_EFFORT;
                    case SYNC_ASYNC_BRIDGE:
                        return EXACTLY_ONCE;
                    default:
                        throw new IllegalArgumentException("Only bridge scenario type is expected here, but was: " + scenarioProcessingType.name());
                }
            case SYNC_SERVICE_RESPONSE:
                switch (scenarioProcessingType) {
                    case ASYNC_SYNC_BRIDGE_EO:
                    case ASYNC_SYNC_BRIDGE_EOIO:
                    case SYNC_ASYNC_BRIDGE:
                        return BEST_EFFORT;
                    default:
                        throw new IllegalArgumentException("Only bridge scenario type is expected here, but was: " + scenarioProcessingType.name());
                }
            case AFTER_RESULT_MAPPING:
                switch (scenarioProcessingType) {
                    case ASYNC_SYNC_BRIDGE_EO:
                    case ASYNC_SYNC_BRIDGE_EOIO:
                        return EXACTLY_ONCE;
                    case SYNC_ASYNC_BRIDGE:
                        return BEST_EFFORT;
                    default:
                        throw new IllegalArgumentException("Only bridge scenario type is expected here, but was: " + scenarioProcessingType.name());
                }

            // A stage outside the four handled ones throws, so each new stage needs its own case
            // here.
            default:
                throw new IllegalArgumentException("Unexpected stage: " + stage.name());
        }
    }


    /**
     * True only for the three plain types; bridges, UNDEFINED and null give false.
     */
    public static boolean isSuitableForTestCaseRunningWithConfidentialData(ProcessingType processingType) {
        return Arrays.asList(ProcessingType.EXACTLY_ONCE, ProcessingType.EXACTLY_ONCE_IN_ORDER, ProcessingType.BEST_EFFORT)
                .contains(processingType);
    }

    /**
     * Counts both async/sync bridges as async, but not SYNC_ASYNC_BRIDGE or BEST_EFFORT.
     */
    public static boolean isAsyncScenario(ProcessingType processingType) {
        return Arrays.asList(
                        ProcessingType.EXACTLY_ONCE,
                        ProcessingType.EXACTLY_ONCE_IN_ORDER,
                        ProcessingType.ASYNC_SYNC_BRIDGE_EO,
                        ProcessingType.ASYNC_SYNC_BRIDGE_EOIO)
                .contains(processingType);
    }

    public static boolean isAsyncSyncBridgeScenario(ProcessingType processingType) {
        return Arrays.asList(
                        ProcessingType.ASYNC_SYNC_BRIDGE_EO,
                        ProcessingType.ASYNC_SYNC_BRIDGE_EOIO)
                .contains(processingType);
    }

    /**
     * Inverse of the BEFORE_SENDER_MAPPING branch: BEST_EFFORT maps to SYNC_ASYNC_BRIDGE, which
     * maps back to BEST_EFFORT at that stage. Bridge types and UNDEFINED come back unchanged.
     */
    public static ProcessingType getBridgeProcessingTypeByProcessingType(ProcessingType processingType) {
        switch (processingType) {
            case EXACTLY_ONCE:
                return ProcessingType.ASYNC_SYNC_BRIDGE_EO;
            case EXACTLY_ONCE_IN_ORDER:
                return ProcessingType.ASYNC_SYNC_BRIDGE_EOIO;
            case BEST_EFFORT:
                return ProcessingType.SYNC_ASYNC_BRIDGE;
            default:
                return processingType;
        }
    }

    /**
     * A null object type or retrieving way counts as not excluded, because equals is called on the
     * constants rather than on the arguments.
     */
    public static boolean checkIfUndefined(ProcessingType processingType, IntegrationObjectType objectType, ProMessagesRetrievingWay proMessagesRetrievingWay) {
        return ProcessingType.UNDEFINED.equals(processingType)
                && !IntegrationObjectType.RECEIVER_DETERMINATION.equals(objectType)
                && !ProMessagesRetrievingWay.PI_MESSAGE_LOG.equals(proMessagesRetrievingWay);
    }

    @JsonCreator
    public static ProcessingType fromValue(final JsonNode jsonNode) {
        // The node type is checked for each constant. A string is matched against constant names
        // such as "BEST_EFFORT", and an object is matched by its "title" field, such as
        // "BestEffort". Any other node type, or no match, gives null.
        for(ProcessingType type : ProcessingType.values()) {
            switch (jsonNode.getNodeType()) {
                case STRING:
                    if(type.name().equals(jsonNode.asString())) {
                        return type;
                    }
                    break;
                case OBJECT:
                    if(type.title.equals(jsonNode.get("title").asString())) {
                        return type;
                    }
                    break;
                default:
                    break;
            }
        }

        return null;
    }
}
