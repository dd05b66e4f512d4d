package com.garravan.irt.pro.integration.util;

import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;

/**
 * Constants of the work on PI/PO Integration Directory objects: the change list size limit, the
 * kinds of scenario prepared for tests, and the logging modules put into channels.
 */
public final class IntegrationConstants {

    /**
     * More objects than this in one open change list are not activated in one go.
     */
    public static final int MAX_COUNT_OBJECTS_IN_CHANGE_LIST = 200;

    /**
     * Part of the module name that marks the tool's own adapter module in a module chain.
     */
    public static final String IRT_MODULE_NAME_MARKER = "garravan";

    private IntegrationConstants() {
    }

    /**
     * The logging module added to or removed from a channel for message retrieval.
     */
    public enum ModuleType {
        IRT_MODULE,
        SAP_LOG_MODULE;

        /**
         * AGENT_COMPONENT retrieves through the tool's module, SAP_LOG_MODULE through SAP's log
         * module; any other way uses no module (null).
         */
        public static ModuleType fromProMessageRetrievingWay(ProMessagesRetrievingWay messagesRetrievingWay) {
            if (messagesRetrievingWay == null) {
                return null;
            }
            return switch (messagesRetrievingWay) {
                case AGENT_COMPONENT -> IRT_MODULE;
                case SAP_LOG_MODULE -> SAP_LOG_MODULE;
                default -> null;
            };
        }
    }

    /**
     * How the integration object of a scenario is configured.
     */
    public enum ScenarioType {
        NORMAL_ICO,
        SENDER_AGREEMENT,
        RECEIVER_AGREEMENT,
        SYNC_ASYNC_BRIDGE,
        ASYNC_SYNC_BRIDGE
    }
}
