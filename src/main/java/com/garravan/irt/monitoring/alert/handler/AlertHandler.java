/*
 * Turns an alert received from a consumer's agent into a stored Alert and then applies the action
 * of the rule that matches it. handle builds the Alert and picks the first matching rule from the
 * request's rules, matched against an XML rendering of the alert. If the rule asks for it, handle
 * walks the adapter message monitor's message chain to link a test run and attach the logged
 * inbound payload. It then persists the alert, its attachments, its type-specific metadata and its
 * ticket links, and finally cancels or reprocesses the message or deletes the API Management key
 * map value, depending on the alert type. All of this runs in one transactional call, and any
 * failure other than RuleNotFoundException is rethrown as ApplicationException.
 */
package com.garravan.irt.monitoring.alert.handler;

import com.garravan.integration.apimgmt.client.KeyMapEntriesClient;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.RuleNotFoundException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertReprocessingState;
import com.garravan.irt.common.model.supporttool.AlertStatus;
import com.garravan.irt.common.model.supporttool.ApiManagementAlertMetadata;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.common.model.supporttool.MessageAction;
import com.garravan.irt.common.model.supporttool.MetricAlertMetadata;
import com.garravan.irt.common.model.supporttool.ProAlertMetadata;
import com.garravan.irt.common.model.supporttool.Reprocess;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.common.model.supporttool.dto.export.AlertDto;
import com.garravan.irt.dao.AlertMapper;
import com.garravan.irt.dao.ApiManagementAlertMetadataMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.MetricAlertMetadataMapper;
import com.garravan.irt.dao.ProAlertMetadataMapper;
import com.garravan.irt.dao.ReprocessMapper;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.daowrapper.CpiAlertMetadataDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.monitoring.alert.request.HandleAlertRequest;
import com.garravan.irt.monitoring.alert.response.ApiManagementReceivedAlert;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetLoggedMessageBytesResponse;
import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.MessageSearchReturnValue;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.service.supporttool.RuleEvaluator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.core.JacksonException;

/**
 * Is responsible for handling of a new alert. This includes all stuff around handling of this new alert
 * such as
 * <pre>
 *     - finding and executing a related rule;
 *     - creating a reprocess entry if a message can be restarted;
 *     - linking tickets to the alert if appropriate test run was found;
 *     - deleting the payload from the key value map for API Management alerts;
 *     - etc.
 * </pre>
 */
@Slf4j
@Service
public class AlertHandler {

    private final AlertMapper alertMapper;

    private final ProAlertMetadataMapper proAlertMetadataMapper;

    private final ApiManagementAlertMetadataMapper apiManagementAlertMetadataMapper;

    private final MetricAlertMetadataMapper metricAlertMetadataMapper;

    private final BlobStoreEntryMapper blobStoreEntryMapper;

    private final ReprocessMapper reprocessMapper;

    private final TestRunMapper testRunMapper;

    private final TicketMapper ticketMapper;

    private final TestRunResultDao testRunResultDao;

    private final CpiAlertMetadataDao cpiAlertMetadataDao;

    private final RequestContextCreationService requestContextCreationService;

    private final KeyMapEntriesClient keyMapEntriesClient;

    private final AdapterMessageMonitorClient adapterMessageMonitorClient;

    /**
     * Caption used for the first attempt to fetch the logged inbound message bytes; it comes from
     * the irt.monitoring.alert-inbound-message-label property, defaults to irtLogStage1, and "BI"
     * is tried only when this caption yields no bytes.
     */
    private final String alertInboundMessageLabel;

    public AlertHandler(AlertMapper alertMapper,
                        ProAlertMetadataMapper proAlertMetadataMapper,
                        ApiManagementAlertMetadataMapper apiManagementAlertMetadataMapper,
                        MetricAlertMetadataMapper metricAlertMetadataMapper,
                        BlobStoreEntryMapper blobStoreEntryMapper,
                        ReprocessMapper reprocessMapper,
                        TestRunMapper testRunMapper,
                        TicketMapper ticketMapper,
                        TestRunResultDao testRunResultDao,
                        CpiAlertMetadataDao cpiAlertMetadataDao,
                        RequestContextCreationService requestContextCreationService,
                        KeyMapEntriesClient keyMapEntriesClient,
                        AdapterMessageMonitorClient adapterMessageMonitorClient,
                        @Value("${irt.monitoring.alert-inbound-message-label:irtLogStage1}") String alertInboundMessageLabel) {
        this.alertMapper = alertMapper;
        this.proAlertMetadataMapper = proAlertMetadataMapper;
        this.apiManagementAlertMetadataMapper = apiManagementAlertMetadataMapper;
        this.metricAlertMetadataMapper = metricAlertMetadataMapper;
        this.blobStoreEntryMapper = blobStoreEntryMapper;
        this.reprocessMapper = reprocessMapper;
        this.testRunMapper = testRunMapper;
        this.ticketMapper = ticketMapper;
        this.testRunResultDao = testRunResultDao;
        this.cpiAlertMetadataDao = cpiAlertMetadataDao;
        this.requestContextCreationService = requestContextCreationService;
        this.keyMapEntriesClient = keyMapEntriesClient;
        this.adapterMessageMonitorClient = adapterMessageMonitorClient;
        this.alertInboundMessageLabel = alertInboundMessageLabel;
    }

    /**
     * Handles the alert. To clarify, the method
     * <pre>
     *     - copies general properties from the received alert;
     *     - matches a related rule and assigns it to the alert;
     *     - enriches the alert with metadata based on previously found rule;
     *     - saves the alert and all related entities into the database;
     *     - cancels the message or creates a reprocess entry, depending on the rule action;
     *     - links related tickets to the alert;
     *     - deletes a payload (in case of an API Management alert).
     * </pre>
     * @param request special dto to pass all required input data
     * @return handled alert
     */
    @Transactional
    public Alert handle(HandleAlertRequest request) {
        log.debug("#handle: request={}", request);
        // Guarded so the received alert is serialized to JSON only when trace logging is on;
        // serialization errors are suppressed by the called method rather than failing the
        // handling.
        if (log.isTraceEnabled()) {
            log.trace("Received alert:\n{}", request.getReceivedAlert().toJsonWithSupressingSerializationErrors());
        }
        try {
            Agent agent = request.getConsumer().getAgent();
            Alert newAlert = new Alert();
            newAlert.setCreationDate(new Date());
            newAlert.setOrganizationId(agent.getOrganizationId());
            // Each handled alert gets a fresh random group id; nothing in this method shares it
            // with other alerts.
            newAlert.setGroupId(UUID.randomUUID().toString());
            newAlert.setErrorHash(request.getReceivedAlert().getErrorHash());
            // This deserialized object is edited here, in enrichAlertModel and in
            // determineRulesAndInitRelatedMetadata (labels), and is only written back by
            // serializeAdditionalData before the insert, so any edit made after that serialization
            // would not reach the stored row.
            Alert.AdditionalData alertAdditionalData = newAlert.getDeserializedAdditionalData();
            alertAdditionalData.setAgentId(agent.getId());
            alertAdditionalData.setSystemId(agent.getSystemId());
            alertAdditionalData.setConsumerId(request.getConsumer().getId());
            alertAdditionalData.setConsumerName(request.getConsumer().getName());
            alertAdditionalData.setConsumerType(request.getConsumer().getConsumerType());

            // Type-specific data must be copied in before rule matching, because the rule is
            // matched against an XML rendering of this same Alert object.
            request.getReceivedAlert().enrichAlertModel(newAlert);

            // Throws RuleNotFoundException when no rule matches; the catch below rethrows it
            // unchanged instead of wrapping it.
            determineRulesAndInitRelatedMetadata(newAlert, request);

            // The lookup runs before saving so that the test run id and inbound payload attachment
            // it may set are written by saveAlertToDatabase; its own failures are logged and never
            // stop the handling.
            if (newAlert.getRule().isLookupInboundMessage()) {
                lookupAndHandleRootAfd(newAlert, agent);
            }
            newAlert.serializeAdditionalData();

            saveAlertToDatabase(newAlert);

            // The action branches run after the insert, so the alert id read here is the one the
            // stored alert holds.
            if (newAlert.getAlertType().isProAlert()) {
                ProAlertMetadata alertMetadata = (ProAlertMetadata) newAlert.getConcreteAlertMetadata();
                Rule rule = newAlert.getRule();
                ProAlertMetadata.MessageMetadata messageMetadata = alertMetadata.getMessageMetadata();
                // A PRO alert without message metadata or a message key gets no action, whatever
                // the rule says.
                if (messageMetadata != null && messageMetadata.getMessageKey() != null) {
                    if (MessageAction.CANCEL.equals(rule.getAction())) {
                        if (!messageMetadata.isCancelable()) {
                            log.debug("CANCEL action is configured on the rule {}, but message {} is not cancellable.", rule.getId(), messageMetadata.getMessageKey());
                        } else {
                            log.debug("Cancelling message {}.", messageMetadata.getMessageKey());
                            // Cancellation failures are only logged, so the alert stays saved and
                            // is still returned even when the remote cancel fails.
                            try {
                                ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
                                // Messages whose quality of service equals the short name of
                                // EXACTLY_ONCE_IN_ORDER are failed through the EOIO call; every
                                // other message is cancelled through the list-based call with a
                                // single key.
                                if (ProcessingType.EXACTLY_ONCE_IN_ORDER.getShortName().equals(messageMetadata.getQualityOfService())) {
                                    adapterMessageMonitorClient.failEoioMessage(connectionProperties, messageMetadata.getMessageKey());
                                } else {
                                    adapterMessageMonitorClient.cancelMessages(connectionProperties, Collections.singletonList(messageMetadata.getMessageKey()));
                                }
                            } catch (Exception ex) {
                                // ExceptionUtils.getRootCause logs the innermost cause instead of
                                // the outer wrapper.
                                log.warn(String.format("Couldn't cancel message %s. Related alert: %s. Error message: %s",
                                    messageMetadata.getMessageKey(), newAlert.getId(), ExceptionUtils.getRootCause(ex)));
                            }
                        }
                    } else if (MessageAction.REPROCESS.equals(rule.getAction())) {
                        if (!messageMetadata.isRestartable()) {
                            log.debug("REPROCESS action is configured on the rule {}, but message {} is not restartable.", rule.getId(), messageMetadata.getMessageKey());
                        } else {
                            log.trace("Creating reprocess entry for message {}.", messageMetadata.getMessageKey());
                            // For PRO alerts the reprocess entry's msgId holds the new alert's id,
                            // whereas the CPI branch below stores the message id from the
                            // metadata.
                            Reprocess reprocess = new Reprocess();
                            reprocess.setOrganizationId(agent.getOrganizationId());
                            reprocess.setMsgId(newAlert.getId());
                            reprocess.setMaxReprocessRetries(rule.getMaxReprocessRetries());
                            reprocess.setStartedDate(new Date());
                            Reprocess.AdditionalData deserializedAdditionalData = new Reprocess.AdditionalData();
                            deserializedAdditionalData.setAgentId(agent.getId());
                            reprocess.setAdditionalData(Reprocess.serializeAdditionalData(deserializedAdditionalData));
                            reprocessMapper.insert(reprocess);
                        }
                    }
                }
            } else if (newAlert.getAlertType().isCpiStandardAlert()) {
                CpiAlertMetadata cpiAlertMetadata = (CpiAlertMetadata) newAlert.getConcreteAlertMetadata();
                Rule rule = newAlert.getRule();
                // The reprocessing state follows only the message's restartable flag; the rule
                // action decides separately whether a reprocess entry is created.
                if (cpiAlertMetadata.getMessageMetadata() != null
                    && cpiAlertMetadata.getMessageMetadata().isRestartable()
                ) {
                    newAlert.setReprocessingState(AlertReprocessingState.CAN_BE_SENT_AGAIN);
                    if (MessageAction.REPROCESS.equals(rule.getAction())) {
                        // The alert's correlation id is looked up as an alert id; an entry is
                        // created only when no alert with that id exists, and this alert is then
                        // recorded as the root. For example, if the correlation id points at an
                        // already stored alert, no second reprocess entry is made.
                        Alert rootAlert = alertMapper.getById(newAlert.getCorrelationId());
                        if (rootAlert == null) {
                            Reprocess reprocess = new Reprocess();
                            reprocess.setOrganizationId(newAlert.getOrganizationId());
                            reprocess.setMsgId(cpiAlertMetadata.getMessageMetadata().getMessageId());
                            reprocess.setMaxReprocessRetries(rule.getMaxReprocessRetries());
                            reprocess.setStartedDate(new Date());
                            reprocess.setCorrelationId(newAlert.getId());
                            Reprocess.AdditionalData deserializedAdditionalData = new Reprocess.AdditionalData();
                            deserializedAdditionalData.setAgentId(agent.getId());
                            deserializedAdditionalData.setRootAlertId(newAlert.getId());
                            reprocess.setAdditionalData(Reprocess.serializeAdditionalData(deserializedAdditionalData));
                            reprocessMapper.insert(reprocess);
                        }
                    }
                } else {
                    newAlert.setReprocessingState(AlertReprocessingState.CANNOT_BE_SENT_AGAIN);
                }
            } else if (newAlert.getAlertType().isApiManagementAlert()) {
                // API Management alerts are cast back to their received type to reach the key map
                // name and entry name, and the stored value is deleted only after the alert and
                // its metadata have been inserted.
                ApiManagementReceivedAlert receivedAlert = (ApiManagementReceivedAlert) request.getReceivedAlert();
                keyMapEntriesClient.deleteKeyMapEntryValue(
                    receivedAlert.getKeyMapEntryValue().getMapName(),
                    receivedAlert.getKeyMapEntryValue().getName(),
                    requestContextCreationService.createRequestContext(request.getConsumer().getAgent())
                );
            }

            if (log.isTraceEnabled()) {
                log.trace("Handled alert:\n{}", newAlert.toJsonWithSupressingSerializationErrors());
            }
            return newAlert;
        } catch (RuleNotFoundException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ApplicationException("Couldn't handle alert: " + ex.getMessage(), ex);
        }
    }

    /**
     * Picks the rule and derives the initial status and labels from it. The alert is rendered with
     * AlertDto.toXmlDoc(true) and passed with the request's rules to the evaluator; judging by the
     * method name, the rules are expected to be already sorted. The status follows these cases: a
     * rule with an initial status sets that status; otherwise the alert is WAITING only when the
     * rule suppresses immediate notifications for retrying messages and the alert is a CPI message
     * alert in retry status, and HANDLED in every other case.
     */
    private void determineRulesAndInitRelatedMetadata(Alert newAlert, HandleAlertRequest handleAlertRequest) throws JacksonException {
        // The XML is built before the rule is assigned, so rule fields on the alert take no part
        // in matching.
        String stringifiedAlertMetadata = AlertDto.fromAlert(newAlert).toXmlDoc(true);
        Rule rule = RuleEvaluator.findMatchingRuleForSortedRules(handleAlertRequest.getRules(), stringifiedAlertMetadata);
        if (rule == null) {
            // The metadata XML is put into the exception message so an unmatched alert can be
            // diagnosed from logs.
            throw new RuleNotFoundException(String.format("Cannot find any rule matching the alert metadata: %s", stringifiedAlertMetadata));
        }

        newAlert.setRuleId(rule.getId());
        newAlert.setRule(rule);

        if (rule.getInitialStatus() != null) {
            newAlert.setStatus(rule.getInitialStatus());
        } else {
            newAlert.setStatus(rule.isDoNotSendNotificationsForMessagesWithRetryStatusImmediately() && newAlert.isCpiMessageAlertWithRetryStatus()
                ? AlertStatus.WAITING
                : AlertStatus.HANDLED
            );
        }
        // Labels from the rule's additional data replace any labels already set on the alert.
        newAlert.getDeserializedAdditionalData().setLabels(rule.getDeserializedAdditionalData().getLabels());
    }

    /**
     * Inserts the alert, then its attachments, its type-specific metadata and its ticket links.
     * The alert row is inserted first because the attachment and ticket link calls pass the
     * alert's id.
     */
    private void saveAlertToDatabase(Alert alert) {
        alertMapper.insert(alert);

        if (CollectionUtils.isNotEmpty(alert.getAttachments())) {
            // Each attachment is inserted before its link is added, so the link uses the
            // attachment id held after the insert.
            alert.getAttachments().forEach(attachment -> {
                blobStoreEntryMapper.insert(attachment);
                alertMapper.addLinkBetweenAlertAndAttachment(alert.getId(), attachment.getId());
            });
        }

        if (alert.getAlertType().isProAlert()) {
            proAlertMetadataMapper.insert((ProAlertMetadata) alert.getConcreteAlertMetadata());
        } else if (alert.getAlertType().isCpiStandardAlert()) {
            cpiAlertMetadataDao.insertCpiAlertMetadataWithCustomHeaders((CpiAlertMetadata) alert.getConcreteAlertMetadata());
        } else if (alert.getAlertType().isApiManagementAlert()) {
            apiManagementAlertMetadataMapper.insert((ApiManagementAlertMetadata) alert.getConcreteAlertMetadata());
        } else if (alert.getAlertType().isCpiMetricAlert()) {
            metricAlertMetadataMapper.insert((MetricAlertMetadata) alert.getConcreteAlertMetadata());
        } else {
            throw new IllegalArgumentException(String.format("Unsupported alert type: %s", alert.getAlertType()));
        }

        // Tickets are linked through the test run's test case: every ticket id found for that test
        // case gets a link to this alert. The test run id is set only by lookupAndHandleRootAfd.
        if (alert.getTestRunId() != null) {
            TestRun testRun = testRunMapper.getById(alert.getTestRunId());
            List<String> ticketIds = ticketMapper.getTicketIdsByTestCaseId(testRun.getTestCaseId());
            for (String ticketId : ticketIds) {
                ticketMapper.addLinkBetweenTicketAndAlert(ticketId, alert.getId());
            }
        }
    }

    /**
     * Looks up the root message of a PRO alert's message chain, links the first test run result
     * found for that root message's id, and attaches the root's logged payload. Any exception is
     * caught and logged, so the alert is still handled without the test run id or attachment.
     */
    private void lookupAndHandleRootAfd(Alert newAlert, Agent agent) {
        try {
            ProAlertMetadata proAlertMetadata = (ProAlertMetadata) newAlert.getConcreteAlertMetadata();
            // Without a message id there is nothing to search for, so the alert is left unchanged.
            if (proAlertMetadata.getMessageMetadata() == null || proAlertMetadata.getMessageMetadata().getMessageId() == null) {
                return;
            }
            String messageId = proAlertMetadata.getMessageMetadata().getMessageId();

            ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
            MessageSearchReturnValue messageSearchReturnValue = adapterMessageMonitorClient.getMessagesByIDs(
                connectionProperties,
                Collections.singletonList(messageId)
            );

            // The chain starts with the searched message and grows depth-first with its references
            // and parents; its last element is used as the root. For example, message A with
            // parent P, where P has no parent, gives the chain [A, P] and P as root. An empty
            // chain makes get(size - 1) throw, which the catch logs.
            List<AdapterFrameworkData> adapterFrameworkDataChain = new ArrayList<>();
            buildHierarchyOfAdapterFrameworkDataObjects(messageSearchReturnValue, adapterFrameworkDataChain, connectionProperties);

            AdapterFrameworkData rootAdapterFrameworkData = adapterFrameworkDataChain.get(adapterFrameworkDataChain.size() - 1);
            String externalMessageId = rootAdapterFrameworkData.getMessageID().getValue();
            log.debug("trying to define testRunId for message with id {}", externalMessageId);
            // The search is limited to the agent's organization; when several results match the
            // root's message id, only the first one sets the test run id.
            TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(agent.getOrganizationId());
            testRunResultSearchCriteria.setExternalMessageId(externalMessageId);
            List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);

            if (CollectionUtils.isNotEmpty(testRunResults)) {
                TestRunResult testRunResult = testRunResults.get(0);
                newAlert.setTestRunId(testRunResult.getTestRunId());
            }

            String messageKey = rootAdapterFrameworkData.getMessageKey().getValue();

            // The configured caption is tried first and "BI" only as a fallback, so a payload
            // logged under both captions is taken from the configured one.
            byte[] loggedMessageBytes = getLoggedMessageBytes(connectionProperties, messageKey, alertInboundMessageLabel);

            if (loggedMessageBytes == null) {
                loggedMessageBytes = getLoggedMessageBytes(connectionProperties, messageKey, "BI");
            }

            if (loggedMessageBytes != null) {
                // The attachment carries the agent id from the alert's additional data and the
                // name inboundMessagePayload. Its additional data is serialized before compress is
                // called, and it is persisted later by saveAlertToDatabase.
                BlobStoreEntry inboundPayloadAttachment = new BlobStoreEntry();
                inboundPayloadAttachment.setOrganizationId(newAlert.getOrganizationId());
                inboundPayloadAttachment.setEntryType(BlobStoreEntryType.ALERT_ATTACHMENT);
                inboundPayloadAttachment.setCreationDate(new Date());
                inboundPayloadAttachment.setCreatedBy("SYSTEM");
                inboundPayloadAttachment.setPayload(loggedMessageBytes);
                inboundPayloadAttachment.getDeserializedAdditionalData().setAgentId(newAlert.getDeserializedAdditionalData().getAgentId());
                inboundPayloadAttachment.getDeserializedAdditionalData().setName("inboundMessagePayload");
                inboundPayloadAttachment.serializeAdditionalData();
                inboundPayloadAttachment.compress();
                // The attachment list may be null on a new alert, so it is created lazily before
                // the payload is added.
                if (newAlert.getAttachments() == null) {
                    newAlert.setAttachments(new ArrayList<>());
                }
                newAlert.getAttachments().add(inboundPayloadAttachment);
            }
        } catch (Exception ex) {
            log.warn("Cannot lookupAndHandleRootAfd", ex);
        }
    }

    /**
     * Appends each message of the search result to the chain, then queries the reference id and
     * parent id of that message together and recurses into the result. The walk is depth-first, so
     * a message's ancestors follow it in the chain before its next sibling. It stops on a null
     * result, list or value, or when a message has neither id.
     */
    private void buildHierarchyOfAdapterFrameworkDataObjects(MessageSearchReturnValue messageSearchReturnValue,
                                                      List<AdapterFrameworkData> adapterFrameworkDataChain,
                                                      ConnectionProperties connectionProperties) {
        if (messageSearchReturnValue == null
            || messageSearchReturnValue.getList() == null
            || messageSearchReturnValue.getList().getValue() == null) {
            return;
        }
        List<AdapterFrameworkData> adapterFrameworkDataList = messageSearchReturnValue.getList().getValue().getAdapterFrameworkData();
        for (AdapterFrameworkData adapterFrameworkData : adapterFrameworkDataList) {
            adapterFrameworkDataChain.add(adapterFrameworkData);
            // The reference id and parent id are sent in one query, and whatever it returns is
            // walked further in the same way.
            List<String> referenceIdAndParentId = new ArrayList<>();
            if (adapterFrameworkData.getReferenceID() != null) {
                referenceIdAndParentId.add(adapterFrameworkData.getReferenceID().getValue());
            }
            if (adapterFrameworkData.getParentID() != null) {
                referenceIdAndParentId.add(adapterFrameworkData.getParentID().getValue());
            }
            if (CollectionUtils.isNotEmpty(referenceIdAndParentId)) {
                MessageSearchReturnValue parentMessageSearchReturnValue = adapterMessageMonitorClient.getMessagesByIDs(
                    connectionProperties,
                    referenceIdAndParentId
                );
                buildHierarchyOfAdapterFrameworkDataObjects(parentMessageSearchReturnValue, adapterFrameworkDataChain, connectionProperties);
            }
        }
    }

    /**
     * Returns the logged bytes of a message for one caption, or null when the response or its body
     * is null, so the caller can fall back to another caption.
     */
    private byte[] getLoggedMessageBytes(
        ConnectionProperties connectionProperties,
        String messageKey,
        String caption
    ) {
        GetLoggedMessageBytesResponse loggedMessageBytesResponse = adapterMessageMonitorClient.getLoggedMessageBytes(
            connectionProperties, messageKey, caption
        );
        if (loggedMessageBytesResponse == null || loggedMessageBytesResponse.getResponse() == null) {
            return null;
        }
        byte[] messageBytes = loggedMessageBytesResponse.getResponse();
        if (messageBytes == null) {
            return null;
        }
        return messageBytes;
    }
}
