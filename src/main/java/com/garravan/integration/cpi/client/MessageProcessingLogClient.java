package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.AdditionalPayloadEntry;
import com.garravan.integration.cpi.entity.AdditionalPayloadType;
import com.garravan.integration.cpi.entity.criteria.MessageProcessingLogRunStepSearchCriteria;
import com.garravan.integration.cpi.entity.criteria.message_processing_log.Filter;
import com.garravan.integration.cpi.entity.criteria.message_processing_log.MessageProcessingLogSearchCriteria;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogErrorInformation;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRun;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRunStep;
import com.garravan.integration.cpi.entity.message_processing.MessageRunStepProperty;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

import tools.jackson.databind.JsonNode;

/**
 * Message processing logs of the public API (/api/v1/MessageProcessingLogs): search, error
 * information, attachments, message store entries, runs, run steps and trace messages.
 */
public class MessageProcessingLogClient extends AbstractCpiClient {

    private static final String MPL = API + "/MessageProcessingLogs";

    public MessageProcessingLogClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<MessageProcessingLog> getMessageProcessingLogsByCorrelationId(RequestContext requestContext, String correlationId) {
        return getMessageProcessingLogsByCriteria(requestContext, MessageProcessingLogSearchCriteria.builder()
            .filter(Filter.builder().correlationIds(java.util.Set.of(correlationId)).build())
            .build()).items();
    }

    /**
     * One page of message processing logs, as selected by the criteria's page config.
     */
    public record MessageProcessingLogsPage(List<MessageProcessingLog> items) {
    }

    public MessageProcessingLogsPage getMessageProcessingLogsByCriteria(RequestContext requestContext, MessageProcessingLogSearchCriteria criteria) {
        StringBuilder query = new StringBuilder("?$format=json");
        String filter = buildFilter(criteria.getFilter());
        if (!filter.isEmpty()) {
            query.append("&$filter=").append(encodeQuery(filter));
        }
        if (criteria.getOrderBy() != null) {
            query.append("&$orderby=").append(encodeQuery(criteria.getOrderBy().toODataValue()));
        }
        if (criteria.getPageConfig() != null) {
            query.append("&$top=").append(criteria.getPageConfig().getTop()).append("&$skip=").append(criteria.getPageConfig().getSkip());
        }
        return new MessageProcessingLogsPage(readODataResults(executeGet(requestContext, MPL + query), MessageProcessingLogClient::toMessageProcessingLog));
    }

    /**
     * One page of the message processing logs matching an OData $filter expression, newest first.
     */
    public MessageProcessingLogsPage getMessageProcessingLogsByFilter(RequestContext requestContext, String filter, int top, int skip) {
        StringBuilder query = new StringBuilder("?$format=json&$orderby=").append(encodeQuery("LogEnd desc"));
        if (filter != null && !filter.isBlank()) {
            query.append("&$filter=").append(encodeQuery(filter));
        }
        query.append("&$top=").append(top).append("&$skip=").append(skip);
        return new MessageProcessingLogsPage(readODataResults(executeGet(requestContext, MPL + query), MessageProcessingLogClient::toMessageProcessingLog));
    }

    /**
     * The number of message processing logs matching an OData $filter expression.
     */
    public int countMessageProcessingLogs(RequestContext requestContext, String filter) {
        String query = filter != null && !filter.isBlank() ? "?$filter=" + encodeQuery(filter) : "";
        String count = executeGet(requestContext, MPL + "/$count" + query);
        return Integer.parseInt(count == null ? "0" : count.trim());
    }

    /**
     * One message processing log by its message guid, or null when there is none.
     */
    public MessageProcessingLog getMessageProcessingLog(RequestContext requestContext, String messageGuid) {
        List<MessageProcessingLog> logs = getMessageProcessingLogsByFilter(requestContext,
            String.format("MessageGuid eq '%s'", messageGuid.replace("'", "''")), 1, 0).items();
        return logs.isEmpty() ? null : logs.get(0);
    }

    public MessageProcessingLogErrorInformation getErrorInformation(RequestContext requestContext, String messageGuid) {
        JsonNode node = readODataEntity(executeGet(requestContext, String.format("%s('%s')/ErrorInformation", MPL, encode(messageGuid))));
        return MessageProcessingLogErrorInformation.builder()
            .messageGuid(messageGuid)
            .lastErrorModelStepId(text(node, "LastErrorModelStepId"))
            .errorMessage(getErrorInformationValue(requestContext, messageGuid))
            .build();
    }

    /**
     * The error text of a failed message.
     */
    public String getErrorInformationValue(RequestContext requestContext, String messageGuid) {
        return executeGet(requestContext, String.format("%s('%s')/ErrorInformation/$value", MPL, encode(messageGuid)), 
            com.garravan.integration.common.entity.ApiResponseFormat.ANY, body -> body);
    }

    public List<AdditionalPayloadEntry> getAttachmentsMetadata(RequestContext requestContext, String messageGuid) {
        return readODataResults(executeGet(requestContext, String.format("%s('%s')/Attachments", MPL, encode(messageGuid))),
            node -> new AdditionalPayloadEntry(text(node, "Id"), text(node, "MessageGuid"), text(node, "Name"),
                text(node, "ContentType"), date(node, "TimeStamp"), AdditionalPayloadType.MPL_ATTACHMENT, node.path("PayloadSize").asLong()));
    }

    public List<AdditionalPayloadEntry> getMessageStoreEntriesPayloads(RequestContext requestContext, String messageGuid) {
        return readODataResults(executeGet(requestContext, String.format("%s('%s')/MessageStoreEntries", MPL, encode(messageGuid))),
            node -> new AdditionalPayloadEntry(text(node, "Id"), text(node, "MessageGuid"), text(node, "MessageStoreId"),
                "application/octet-stream", date(node, "TimeStamp"), AdditionalPayloadType.PERSISTED_MESSAGE, 0));
    }

    public byte[] getAttachment(RequestContext requestContext, String attachmentId) {
        return executeGetBytes(requestContext, String.format("%s/MessageProcessingLogAttachments('%s')/$value", API, encode(attachmentId)));
    }

    public byte[] getPersistedAttachment(RequestContext requestContext, String messageStoreEntryId) {
        return executeGetBytes(requestContext, String.format("%s/MessageStoreEntries('%s')/$value", API, encode(messageStoreEntryId)));
    }

    public List<MessageProcessingLogRun> getRunsMetadata(RequestContext requestContext, String messageGuid) {
        return readODataResults(executeGet(requestContext, String.format("%s('%s')/Runs", MPL, encode(messageGuid))),
            node -> MessageProcessingLogRun.builder()
                .id(text(node, "Id"))
                .overallState(text(node, "OverallState"))
                .runStart(date(node, "RunStart"))
                .runStop(date(node, "RunStop"))
                .build());
    }

    public List<MessageProcessingLogRunStep> getRunSteps(RequestContext requestContext, String runId) {
        return readODataResults(executeGet(requestContext, String.format("%s/MessageProcessingLogRuns('%s')/RunSteps?$expand=RunStepProperties", API, encode(runId))),
            node -> MessageProcessingLogRunStep.builder()
                .runId(text(node, "RunId"))
                .childCount(node.path("ChildCount").asInt())
                .stepId(text(node, "StepId"))
                .modelStepId(text(node, "ModelStepId"))
                .childMessageProcessingLogId(text(node, "ChildMessageProcessingLogId"))
                .stepStart(date(node, "StepStart"))
                .stepStop(date(node, "StepStop"))
                .status(text(node, "Status"))
                .properties(toProperties(node.path("RunStepProperties").path("results")))
                .build());
    }

    /**
     * The first trace message of the run step, with its payload when the criteria ask for it;
     * null when the step has none.
     */
    public MessageProcessingLogRunStep.TraceMessage getTraceMessage(RequestContext requestContext,
                                                                   MessageProcessingLogRunStepSearchCriteria criteria,
                                                                   MessageProcessingLogRunStep runStep) {
        String path = String.format("%s/MessageProcessingLogRunSteps(RunId='%s',ChildCount=%d)/TraceMessages?$expand=Properties",
            API, encode(runStep.getRunId()), runStep.getChildCount());
        List<JsonNode> traces = readODataResults(executeGet(requestContext, path));
        if (traces.isEmpty()) {
            return null;
        }
        JsonNode node = traces.getFirst();
        MessageProcessingLogRunStep.TraceMessage traceMessage = MessageProcessingLogRunStep.TraceMessage.builder()
            .traceId(text(node, "TraceId"))
            .mimeType(text(node, "MimeType"))
            .processingDate(date(node, "ProcessingDate"))
            .payloadSize(node.path("PayloadSize").asLong())
            .properties(toProperties(node.path("Properties").path("results")))
            .build();
        if (criteria.isInitTraceMessagePayload()) {
            traceMessage.setPayload(executeGetBytes(requestContext, String.format("%s/TraceMessages(%s)/$value", API, traceMessage.getTraceId())));
        }
        return traceMessage;
    }

    private static List<MessageRunStepProperty> toProperties(JsonNode nodes) {
        List<MessageRunStepProperty> properties = new ArrayList<>();
        nodes.forEach(node -> properties.add(new MessageRunStepProperty(text(node, "Name"), text(node, "Value"))));
        return properties;
    }

    private static MessageProcessingLog toMessageProcessingLog(JsonNode node) {
        return MessageProcessingLog.builder()
            .messageGuid(text(node, "MessageGuid"))
            .correlationId(text(node, "CorrelationId"))
            .applicationMessageId(text(node, "ApplicationMessageId"))
            .integrationFlowName(text(node, "IntegrationFlowName"))
            .status(text(node, "Status"))
            .customStatus(text(node, "CustomStatus"))
            .sender(text(node, "Sender"))
            .receiver(text(node, "Receiver"))
            .logStart(date(node, "LogStart"))
            .logEnd(date(node, "LogEnd"))
            .logLevel(text(node, "LogLevel"))
            .applicationMessageType(text(node, "ApplicationMessageType"))
            .alternateWebLink(text(node, "AlternateWebLink"))
            .build();
    }

    private static String buildFilter(Filter filter) {
        if (filter == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<String> conditions = new ArrayList<>();
        addIn(conditions, "CorrelationId", filter.getCorrelationIds());
        addIn(conditions, "MessageGuid", filter.getMessageGuids());
        addIn(conditions, "Status", filter.getStatuses());
        if (filter.getIntegrationFlowName() != null) {
            conditions.add(String.format("IntegrationFlowName eq '%s'", filter.getIntegrationFlowName().replace("'", "''")));
        }
        if (filter.getLogStartFrom() != null) {
            conditions.add(String.format("LogStart ge datetime'%s'", format.format(filter.getLogStartFrom())));
        }
        if (filter.getLogEndTo() != null) {
            conditions.add(String.format("LogEnd le datetime'%s'", format.format(filter.getLogEndTo())));
        }
        return String.join(" and ", conditions);
    }

    private static void addIn(List<String> conditions, String property, Collection<String> values) {
        if (CollectionUtils.isNotEmpty(values)) {
            conditions.add("(" + values.stream()
                .map(value -> String.format("%s eq '%s'", property, value.replace("'", "''")))
                .collect(Collectors.joining(" or ")) + ")");
        }
    }
}
