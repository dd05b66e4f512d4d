package com.garravan.irt.service.supporttool;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.DataStoreEntriesClient;
import com.garravan.integration.cpi.client.IntegrationContentWebApiClient;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.AdditionalPayloadEntry;
import com.garravan.integration.cpi.entity.data_store_entry.DataStoreEntry;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.common.dto.criteria.MessageMonitorFilterSearchCriteria;
import com.garravan.irt.common.dto.request.DownloadAttachmentRequest;
import com.garravan.irt.common.dto.request.MessageMonitorFilterRequest;
import com.garravan.irt.common.dto.response.GetAttachmentsMetadataAndLinksResponse;
import com.garravan.irt.common.dto.response.GetMessageProcessingLogsResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.MessageMonitorFilter;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterPeriod;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStatus;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStrategy;
import com.garravan.irt.common.model.enumeration.UserRole;
import com.garravan.irt.dao.MessageMonitorFilterMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.testing.polling.pi.webpagescraping.dto.GetMessageProcessingLogsRequest;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

/**
 * Message monitor filters: saved searches over the Cloud Integration message processing logs of
 * an agent (period, statuses, sender, receiver, custom status, iFlows), their roles and the
 * messages, attachments and data store entries they give access to.
 * <p>
 * Who sees a filter: administrators, everyone when the filter doesn't restrict access by user
 * role, else the users with the message monitoring operator role or one of the filter's roles.
 * A message is reachable only through a filter whose condition it matches.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MessageMonitorFilterService {

    private static final int MAX_PAGE_SIZE = 500;

    private final MessageMonitorFilterMapper messageMonitorFilterMapper;
    private final AgentDao agentDao;
    private final RequestContextCreationService requestContextCreationService;
    private final MessageProcessingLogClient messageProcessingLogClient;
    private final DataStoreEntriesClient dataStoreEntriesClient;
    private final IntegrationContentWebApiClient integrationContentWebApiClient;
    private final ObjectMapper jsonObjectMapper;

    public List<MessageMonitorFilter> getMessageMonitorFiltersByAgentId(String agentId, String organizationId, User user) {
        MessageMonitorFilterSearchCriteria criteria = new MessageMonitorFilterSearchCriteria(organizationId);
        criteria.setAgentId(agentId);
        return messageMonitorFilterMapper.searchByCriteria(criteria).stream()
            .filter(filter -> canSee(filter, user))
            .toList();
    }

    public MessageMonitorFilter getMessageMonitorFilterById(String id, String organizationId, User user) {
        MessageMonitorFilter filter = getMessageMonitorFilterById(id, organizationId);
        if (!canSee(filter, user)) {
            throw new ApplicationException(String.format("User %s is not allowed to use Message Monitor Filter %s", user.getName(), filter.getName()));
        }
        return filter;
    }

    public MessageMonitorFilter getMessageMonitorFilterBySystemIdAndName(String systemId, String name, String organizationId, User user) {
        Agent agent = agentDao.getBySystemIdAndOrganizationId(systemId, organizationId, false);
        if (agent == null) {
            throw new ObjectNotFoundException(String.format("Agent %s not found", systemId));
        }
        return getMessageMonitorFiltersByAgentId(agent.getId(), organizationId, user).stream()
            .filter(filter -> filter.getName().equals(name))
            .findFirst()
            .orElseThrow(() -> new ObjectNotFoundException(String.format("Message Monitor Filter %s of agent %s not found", name, systemId)));
    }

    /**
     * The OData $filter expression of the filter's conditions (statuses, sender, receiver,
     * custom status, iFlows), joined by "and" or "or" as the strategy says; the period is added
     * when messages are read.
     */
    public String buildFilteringCondition(MessageMonitorFilterRequest request) {
        List<String> conditions = new ArrayList<>();
        List<String> statuses = new ArrayList<>();
        if (!request.getStatuses().contains(MessageMonitorFilterStatus.ALL)) {
            for (MessageMonitorFilterStatus status : request.getStatuses()) {
                for (String cpiStatus : toCpiStatuses(status)) {
                    statuses.add(equalsCondition("Status", cpiStatus));
                }
            }
        }
        if (!statuses.isEmpty()) {
            conditions.add(group(statuses, " or "));
        }
        if (StringUtils.isNotBlank(request.getSender())) {
            conditions.add(equalsCondition("Sender", request.getSender()));
        }
        if (StringUtils.isNotBlank(request.getReceiver())) {
            conditions.add(equalsCondition("Receiver", request.getReceiver()));
        }
        if (StringUtils.isNotBlank(request.getCustomStatus())) {
            conditions.add(equalsCondition("CustomStatus", request.getCustomStatus()));
        }
        List<String> artifacts = request.getArtifacts().stream()
            .map(artifact -> equalsCondition("IntegrationFlowName", artifact.getName()))
            .toList();
        if (!artifacts.isEmpty()) {
            conditions.add(group(artifacts, " or "));
        }
        String separator = MessageMonitorFilterStrategy.ANY_CONDITION.equals(request.getStrategy()) ? " or " : " and ";
        return conditions.size() == 1 ? conditions.get(0) : String.join(separator, conditions.stream().map(MessageMonitorFilterService::parenthesize).toList());
    }

    public void createMessageMonitorFilter(MessageMonitorFilterRequest request, String organizationId) {
        Agent agent = getAgent(request.getAgentId(), organizationId);
        validateName(request, agent, null, organizationId);
        MessageMonitorFilter filter = new MessageMonitorFilter();
        filter.setId(UUID.randomUUID().toString());
        filter.setOrganizationId(organizationId);
        fill(filter, request, agent);
        messageMonitorFilterMapper.insert(filter);
    }

    public void updateMessageMonitorFilter(String id, MessageMonitorFilterRequest request, String organizationId) {
        MessageMonitorFilter filter = getMessageMonitorFilterById(id, organizationId);
        Agent agent = getAgent(request.getAgentId(), organizationId);
        validateName(request, agent, id, organizationId);
        fill(filter, request, agent);
        messageMonitorFilterMapper.update(filter);
    }

    public void deleteMessageMonitorFilter(String id, String organizationId) {
        getMessageMonitorFilterById(id, organizationId);
        messageMonitorFilterMapper.deleteByIdAndOrganizationId(id, organizationId);
    }

    /**
     * One page of the messages of the filter, newest first, with the count of all its messages.
     */
    public GetMessageProcessingLogsResponse getMessageProcessingLogs(GetMessageProcessingLogsRequest request, String organizationId,
                                                                     User user, boolean batchMode) {
        MessageMonitorFilter filter = getMessageMonitorFilterById(request.getMessageMonitorFilterId(), organizationId, user);
        RequestContext requestContext = createRequestContext(filter, organizationId, batchMode);
        String condition = buildQueryCondition(filter);
        int top = Math.max(1, Math.min(request.getTop(), MAX_PAGE_SIZE));
        List<MessageProcessingLog> logs = messageProcessingLogClient
            .getMessageProcessingLogsByFilter(requestContext, condition, top, Math.max(0, request.getSkip()))
            .items();
        GetMessageProcessingLogsResponse response = new GetMessageProcessingLogsResponse();
        response.setTotalCount(messageProcessingLogClient.countMessageProcessingLogs(requestContext, condition));
        for (MessageProcessingLog messageProcessingLog : logs) {
            response.getMessageProcessingLogs().add(jsonObjectMapper.convertValue(messageProcessingLog, new TypeReference<Map<String, Object>>() {
            }));
        }
        return response;
    }

    /**
     * The iFlows deployed on the agent's runtime (or on the given runtime location).
     */
    public List<MessageMonitorFilter.MessageMonitorRuntimeArtifact> getRuntimeArtifacts(String agentId, String runtimeLocationId, String organizationId) {
        Agent agent = getAgent(agentId, organizationId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent, runtimeLocationId);
        return integrationContentWebApiClient.getAllIntegrationRuntimeArtifacts(requestContext).stream()
            .map(artifact -> new MessageMonitorFilter.MessageMonitorRuntimeArtifact(artifact.getId(), artifact.getType(), artifact.getStatus()))
            .toList();
    }

    /**
     * The roles of the organization's filters: for each filter the role that shows its messages
     * and the one that also shows their payloads.
     */
    public List<String> getAllMessageMonitorFilterRoles(String organizationId) {
        Set<String> roles = new LinkedHashSet<>();
        for (MessageMonitorFilter filter : messageMonitorFilterMapper.searchByCriteria(new MessageMonitorFilterSearchCriteria(organizationId))) {
            roles.add(filter.getMetadataAccessRole());
            roles.add(filter.getFullAccessRole());
        }
        return new ArrayList<>(roles);
    }

    /**
     * The attachments, persisted messages and data store entries of a message of the filter, and
     * its link in the monitor of the tenant.
     */
    public GetAttachmentsMetadataAndLinksResponse getAttachmentsMetadataAndLinks(String id, String messageGuid, String organizationId, User user) {
        MessageMonitorFilter filter = getMessageMonitorFilterById(id, organizationId, user);
        RequestContext requestContext = createRequestContext(filter, organizationId, false);
        MessageProcessingLog messageProcessingLog = getMessageOfFilter(filter, requestContext, messageGuid);

        GetAttachmentsMetadataAndLinksResponse response = new GetAttachmentsMetadataAndLinksResponse();
        response.setMessageGuid(messageGuid);
        response.setCorrelationId(StringUtils.defaultString(messageProcessingLog.getCorrelationId()));
        List<AdditionalPayloadEntry> entries = new ArrayList<>(messageProcessingLogClient.getAttachmentsMetadata(requestContext, messageGuid));
        entries.addAll(messageProcessingLogClient.getMessageStoreEntriesPayloads(requestContext, messageGuid));
        entries.addAll(dataStoreEntriesClient.getDataStoreEntriesByMessageId(requestContext, messageGuid));
        for (AdditionalPayloadEntry entry : entries) {
            GetAttachmentsMetadataAndLinksResponse.AttachmentMetadata metadata = new GetAttachmentsMetadataAndLinksResponse.AttachmentMetadata();
            metadata.setId(entry.getId());
            metadata.setName(entry instanceof DataStoreEntry dataStoreEntry ? dataStoreEntry.getDataStoreName() : entry.getName());
            metadata.setContentType(entry.getContentType());
            metadata.setPayloadType(entry.getPayloadType() == null ? null : entry.getPayloadType().name());
            metadata.setSize(entry.getPayloadSize());
            response.getAttachments().add(metadata);
        }
        if (StringUtils.isNotBlank(messageProcessingLog.getAlternateWebLink())) {
            response.getLinks().add(messageProcessingLog.getAlternateWebLink());
        }
        return response;
    }

    /**
     * The content of one attachment, persisted message or data store entry (its archive) of the
     * message; it must belong to the message.
     */
    public byte[] getAttachment(DownloadAttachmentRequest request, String agentId, String runtimeLocationId, String organizationId) {
        Agent agent = getAgent(agentId, organizationId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent, runtimeLocationId);
        String messageGuid = request.getMessageGuid();
        switch (request.getPayloadType()) {
            case MPL_ATTACHMENT -> {
                requireEntry(messageProcessingLogClient.getAttachmentsMetadata(requestContext, messageGuid), request.getAttachmentId(), messageGuid);
                return messageProcessingLogClient.getAttachment(requestContext, request.getAttachmentId());
            }
            case PERSISTED_MESSAGE -> {
                requireEntry(messageProcessingLogClient.getMessageStoreEntriesPayloads(requestContext, messageGuid), request.getAttachmentId(), messageGuid);
                return messageProcessingLogClient.getPersistedAttachment(requestContext, request.getAttachmentId());
            }
            case DATA_STORE_ENTRY -> {
                DataStoreEntry dataStoreEntry = dataStoreEntriesClient.getDataStoreEntriesByMessageId(requestContext, messageGuid).stream()
                    .filter(entry -> StringUtils.equals(entry.getId(), request.getDataStoreEntryId())
                        && StringUtils.equals(entry.getDataStoreName(), request.getDataStoreName()))
                    .findFirst()
                    .orElseThrow(() -> new ObjectNotFoundException(String.format("Data store entry %s of message %s not found",
                        request.getDataStoreEntryId(), messageGuid)));
                return dataStoreEntriesClient.getDataStoreEntryPayload(requestContext, dataStoreEntry).getFullArchive();
            }
            default -> throw new ApplicationException(String.format("Unsupported payload type %s", request.getPayloadType()));
        }
    }

    private MessageMonitorFilter getMessageMonitorFilterById(String id, String organizationId) {
        MessageMonitorFilterSearchCriteria criteria = new MessageMonitorFilterSearchCriteria(organizationId);
        criteria.setMessageMonitorFilterIds(List.of(id));
        List<MessageMonitorFilter> filters = messageMonitorFilterMapper.searchByCriteria(criteria);
        if (filters.isEmpty()) {
            throw new ObjectNotFoundException(String.format("Message Monitor Filter %s not found", id));
        }
        return filters.get(0);
    }

    private static boolean canSee(MessageMonitorFilter filter, User user) {
        List<String> userRoles = user.getUserRoles() == null ? List.of() : user.getUserRoles();
        List<String> filterRoles = user.getMessageMonitorFilterRoles() == null ? List.of() : user.getMessageMonitorFilterRoles();
        return userRoles.contains(UserRole.IRT_ADMIN.getName())
            || !filter.isRestrictAccessByUserRole()
            || userRoles.contains(UserRole.GARRAVAN_MESSAGE_MONITORING_OPERATOR.getName())
            || filterRoles.contains(filter.getMetadataAccessRole())
            || filterRoles.contains(filter.getFullAccessRole());
    }

    private Agent getAgent(String agentId, String organizationId) {
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId);
        if (agent == null) {
            throw new ObjectNotFoundException(String.format("Agent %s not found", agentId));
        }
        return agent;
    }

    private RequestContext createRequestContext(MessageMonitorFilter filter, String organizationId, boolean batchMode) {
        Agent agent = agentDao.getByIdAndOrganizationId(filter.getAgentId(), organizationId, batchMode);
        if (agent == null) {
            throw new ObjectNotFoundException(String.format("Agent %s not found", filter.getAgentId()));
        }
        return requestContextCreationService.createRequestContext(agent, filter.getDeserializedAdditionalData().getRuntimeLocationId());
    }

    private void validateName(MessageMonitorFilterRequest request, Agent agent, String ownId, String organizationId) {
        if (StringUtils.isBlank(request.getName())) {
            throw new ApplicationException("The name of the Message Monitor Filter is empty");
        }
        MessageMonitorFilterSearchCriteria criteria = new MessageMonitorFilterSearchCriteria(organizationId);
        criteria.setAgentId(agent.getId());
        boolean taken = messageMonitorFilterMapper.searchByCriteria(criteria).stream()
            .anyMatch(other -> other.getName().equals(request.getName()) && !other.getId().equals(ownId));
        if (taken) {
            throw new ApplicationException(String.format("Message Monitor Filter %s already exists for agent %s", request.getName(), agent.getSystemId()));
        }
    }

    /**
     * Copies the request into the filter and counts its messages; a failed count is kept as a
     * warning of the filter.
     */
    private void fill(MessageMonitorFilter filter, MessageMonitorFilterRequest request, Agent agent) {
        filter.setAgentId(agent.getId());
        filter.setName(request.getName());
        filter.setPeriod(request.getPeriod());
        filter.setStrategy(request.getStrategy());
        filter.setSender(request.getSender());
        filter.setReceiver(request.getReceiver());
        filter.setCustomStatus(request.getCustomStatus());
        filter.setRestrictAccessByUserRole(request.isRestrictAccessByUserRole());
        filter.setFilteringCondition(buildFilteringCondition(request));
        MessageMonitorFilter.AdditionalData additionalData = filter.getDeserializedAdditionalData();
        additionalData.setAgentSystemId(agent.getSystemId());
        additionalData.setArtifacts(new ArrayList<>(request.getArtifacts()));
        additionalData.setStatuses(new ArrayList<>(request.getStatuses()));
        filter.serializeAdditionalData();
        try {
            RequestContext requestContext = requestContextCreationService.createRequestContext(agent, additionalData.getRuntimeLocationId());
            filter.setMessageProcessingLogsCount(messageProcessingLogClient.countMessageProcessingLogs(requestContext, buildQueryCondition(filter)));
            filter.setCountFetchWarning(null);
        } catch (Exception ex) {
            log.warn("Couldn't count the messages of Message Monitor Filter {}: {}", filter.getName(), ExceptionUtils.getRootCauseMessage(ex));
            filter.setCountFetchWarning(ExceptionUtils.getRootCauseMessage(ex));
        }
    }

    private MessageProcessingLog getMessageOfFilter(MessageMonitorFilter filter, RequestContext requestContext, String messageGuid) {
        String condition = parenthesize(equalsCondition("MessageGuid", messageGuid));
        String filterCondition = buildQueryCondition(filter);
        if (StringUtils.isNotBlank(filterCondition)) {
            condition = condition + " and " + parenthesize(filterCondition);
        }
        List<MessageProcessingLog> logs = messageProcessingLogClient.getMessageProcessingLogsByFilter(requestContext, condition, 1, 0).items();
        if (logs.isEmpty()) {
            throw new ObjectNotFoundException(String.format("Message %s not found for Message Monitor Filter %s", messageGuid, filter.getName()));
        }
        return logs.get(0);
    }

    /**
     * The stored condition of the filter with the filter's period (counted back from now).
     */
    private static String buildQueryCondition(MessageMonitorFilter filter) {
        List<String> conditions = new ArrayList<>();
        Duration period = toDuration(filter.getPeriod());
        if (period != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            conditions.add(String.format("LogEnd ge datetime'%s'", format.format(new Date(System.currentTimeMillis() - period.toMillis()))));
        }
        if (StringUtils.isNotBlank(filter.getFilteringCondition())) {
            conditions.add(filter.getFilteringCondition());
        }
        return conditions.size() == 1 ? conditions.get(0) : String.join(" and ", conditions.stream().map(MessageMonitorFilterService::parenthesize).toList());
    }

    private static Duration toDuration(MessageMonitorFilterPeriod period) {
        if (period == null) {
            return null;
        }
        return switch (period) {
            case LAST_HOUR -> Duration.ofHours(1);
            case LAST_24_HOURS -> Duration.ofHours(24);
            case LAST_7_DAYS -> Duration.ofDays(7);
            case LAST_30_DAYS -> Duration.ofDays(30);
            case CUSTOM -> null;
        };
    }

    /**
     * The message processing log statuses of Cloud Integration a filter status stands for.
     */
    private static List<String> toCpiStatuses(MessageMonitorFilterStatus status) {
        return switch (status) {
            case SUCCESSFUL -> List.of("COMPLETED");
            case FAILED -> List.of("FAILED", "ESCALATED");
            case IN_PROCESS -> List.of("PROCESSING", "RETRY");
            case CANCELLED -> List.of("CANCELLED", "DISCARDED", "ABANDONED");
            case ALL -> List.of();
        };
    }

    private static void requireEntry(List<AdditionalPayloadEntry> entries, String entryId, String messageGuid) {
        if (entries.stream().noneMatch(entry -> StringUtils.equals(entry.getId(), entryId))) {
            throw new ObjectNotFoundException(String.format("Attachment %s of message %s not found", entryId, messageGuid));
        }
    }

    private static String equalsCondition(String field, String value) {
        return String.format("%s eq '%s'", field, value.replace("'", "''"));
    }

    private static String group(List<String> conditions, String separator) {
        return conditions.size() == 1 ? conditions.get(0) : "(" + String.join(separator, conditions) + ")";
    }

    private static String parenthesize(String condition) {
        return "(" + condition + ")";
    }
}
