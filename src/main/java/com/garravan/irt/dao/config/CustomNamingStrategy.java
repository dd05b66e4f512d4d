/*
 * Maps Java property names to serialized names for Jackson: a fixed table of exact names yields
 * preset short snake_case names, and every other name goes through the inherited snake_case
 * conversion. The strategy holds no state, so one instance can serve any number of mappers.
 */
package com.garravan.irt.dao.config;

import tools.jackson.databind.PropertyNamingStrategies;

public class CustomNamingStrategy extends PropertyNamingStrategies.SnakeCaseStrategy {

    /**
     * Matching is exact and case-sensitive, so "Value" or "messageCount2" skip the table and are
     * converted normally. A null name makes the string switch throw a NullPointerException.
     */
    @Override
    public String translate(String propertyName) {
        return switch (propertyName) {
            // Entries apply to every property with this name in any class using the strategy, so a
            // "value" field anywhere is written as "val".
            case "value" -> "val";
            case "lastSynchronizationDate" -> "last_sync_date";
            case "testConfigurationModificationDate" -> "test_config_mod_date";
            case "testConfigurationModifiedBy" -> "test_config_mod_by";
            case "recordingConfigurationId" -> "rec_config_id";
            case "testConfigurationId" -> "test_config_id";
            case "recordingRequestId" -> "rec_request_id";
            case "messageCount" -> "msg_count";
            case "state" -> "rec_state";
            case "outboundGroupId" -> "outb_group_id";
            case "orderNumber" -> "order_num";
            case "messageType" -> "msg_type";
            case "inboundMessageId" -> "inbound_msg_id";
            case "expectedMessageId" -> "expected_msg_id";
            case "testingTemplateId" -> "test_template_id";
            case "testingTemplateRunId" -> "test_template_run_id";
            case "password" -> "passwd";
            case "passwordChangeRequired" -> "pwd_change_required";
            case "clientReceivedStartTime" -> "client_rec_start_time";
            case "timePassedAfterClientReceivedStartTime" -> "time_passed_after_start";
            case "apiProxyTrackedObjectGroupId" -> "tr_object_group_id";
            case "defaultAssigneeEmail" -> "def_assignee_email";
            case "defaultTicketType" -> "def_ticket_type";
            case "defaultSourceLandscapeId" -> "def_src_landscape_id";
            case "defaultTargetLandscapeId" -> "def_tgt_landscape_id";
            case "defaultMigrationLandscapeId" -> "def_migr_landscape_id";
            case "useIntegratedTransportManagement" -> "integrated_transport_mgmt";
            case "proMonitoredMessageMetadataId" -> "pro_mon_message_metadata_id";
            case "cpiMonitoredMessageMetadataId" -> "cpi_mon_message_metadata_id";
            case "cpiMonitoredMessageRunId" -> "cpi_mon_message_run_id";
            case "cpiMonitoredMessageRunStepId" -> "cpi_mon_message_run_step_id";
            // Short, generic names such as "binary", "idempotent" and "source" also get longer
            // fixed names here, again for every class.
            case "binary" -> "binary_landscape";
            case "idempotent" -> "idempotent_landscape";
            case "source" -> "source_tracked_object";
            case "doNotSendNotificationsAutomatically" -> "dont_send_notif_automatically";
            case "doNotSendNotificationsForMessagesWithRetryStatusImmediately" -> "dont_send_notif_for_retry_mes";
            case "periodAfterWhichMessageWithRetryStatusIsConsideredHandled" -> "period_after_retry_mes_handled";
            // For example, "createdAt" becomes "created_at". Without the table,
            // "lastSynchronizationDate" would likewise become "last_synchronization_date" rather
            // than "last_sync_date".
            default -> super.translate(propertyName);
        };
    }

}
