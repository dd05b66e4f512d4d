/*
 * Turns an alert into regression test cases, all inside one Spring transaction. createFromAlert
 * first resolves the alert's agent and its related integration object, on either the PRO branch or
 * the CPI branch, and links the ticket to that object's tracked object. It then builds one inbound
 * message from the ticket's inbound text, taking headers from the alert's SOAP attachment or from
 * the integration object. That message is grouped, checked for order numbers and persisted, and
 * only then handed to CommonTestCaseCreationService. Two private helpers write the license-checked
 * ticket link and build the SourceOfData record.
 */
package com.garravan.irt.testing.testcase.creation;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.AlertTestCaseCreationServiceFacade;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.SourceOfData;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.UserShortInfo;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestCaseSourceDataType;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.common.model.supporttool.ProAlertMetadata;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.ticket.TicketLinkingService;
import com.garravan.irt.pro.dto.MessageHeadersDto;
import com.garravan.irt.pro.integration.util.DynamicConfigurationUtils;
import com.garravan.irt.pro.integration.util.MessageHeadersUtils;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.testing.testcase.creation.dto.ProUploadedMessageDto;
import com.garravan.irt.testing.testcase.creation.dto.TestCaseCreationRequest;
import com.garravan.irt.testing.utils.ByteArray;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean; Lombok builds a constructor over every final field, so each collaborator
 * below is injected once and never reassigned.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AlertTestCaseCreationService implements AlertTestCaseCreationServiceFacade {

    /**
     * Opens the batch session at the start of createFromAlert and loads the agent named in the
     * alert's additional data.
     */
    private final AgentDao agentDao;

    /**
     * Resolves the tracked object id stored in the integration object's data.
     */
    private final TrackedObjectDao trackedObjectDao;

    /**
     * Writes the ticket-to-tracked-object links built in createTicketToTrackedObjectLink.
     */
    private final TicketDao ticketDao;

    /**
     * Fetches an alert attachment again by id so its payload can be turned into text.
     */
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * Supplies the current user, whose name becomes the test case creator and who is passed into
     * inbound message processing.
     */
    private final UserSearchService userSearchService;

    /**
     * Finds agents by the integration object's agent system id, to decide whether the test case
     * may be linked to that object.
     */
    private final AgentSearchService agentSearchService;

    /**
     * Loads the single integration object that the alert's scenario metadata points to.
     */
    private final IntegrationObjectSearchService integrationObjectSearchService;

    /**
     * Links tickets that delivered the tracked object's current source state.
     */
    private final TicketLinkingService ticketLinkingService;

    /**
     * Checks the license before each ticket link is written.
     */
    private final LicenseService licenseService;

    /**
     * Builds the final TestCase map from the grouped, persisted messages.
     */
    private final CommonTestCaseCreationService commonTestCaseCreationService;

    /**
     * Turns the inbound DTO into a Message, and later persists the grouped messages.
     */
    private final MessageProcessor messageProcessor;

    /**
     * Checks the order numbers of the grouped messages against the integration object.
     */
    private final OrderNumberProcessor orderNumberProcessor;

    /**
     * The agent's platform selects the metadata type: PRO alerts are cast to ProAlertMetadata and
     * all others to CpiAlertMetadata, so metadata that doesn't match the platform fails on the
     * cast. ApplicationException is thrown for a missing agent, a missing related integration
     * object id, a blank tracked object id or a ticket without an inbound message.
     */
    @Transactional
    @Override
    public List<TestCase> createFromAlert(Alert alert, Ticket ticket, String organizationId) {
        log.debug("createFromAlert: alert={}, ticket={}, organizationId={}", alert, ticket, organizationId);

        boolean batchMode = true;
        // init batch session
        agentDao.initBatchSession();
        // find user
        UserShortInfo currentUser = userSearchService.retrieveCurrentUserShortInfo();
        // get agent by Id
        Agent agent = agentDao.getById(alert.getDeserializedAdditionalData().getAgentId());
        // A missing agent stops creation before any integration object lookup.
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent with id %s", alert.getDeserializedAdditionalData().getAgentId()));
        }

        IntegrationObject integrationObject = null;
        TrackedObject trackedObject;
        // The two branches differ only in the metadata class, in how object data is read (a cast
        // versus getConcreteObjectData) and in naming the object by header or by title in errors.
        if (agent.getPlatform().equals(Platform.PRO)) {
            ProAlertMetadata proAlertMetadata = (ProAlertMetadata) alert.getConcreteAlertMetadata();
            // Both the scenario metadata and its related integration object id must be present; if
            // either is null, the method throws.
            if (proAlertMetadata.getScenarioMetadata() == null || proAlertMetadata.getScenarioMetadata().getRelatedIntegrationObjectId() == null) {
                throw new ApplicationException(String.format("Alert with id %s is not related to any integration object!", alert.getId()));
            }

            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setInitObjectData(true);
            integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
            integrationObjectSearchCriteria.setAgentId(agent.getId());
            // The search is narrowed to the organization, the agent and this one id, with object
            // data and recording configuration initialised. The object data is read below for the
            // tracked object id and later for fallback message headers.
            integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(proAlertMetadata.getScenarioMetadata().getRelatedIntegrationObjectId()));
            List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, true);
            integrationObject = integrationObjects.get(0);
            ProIntegrationObjectData proIntegrationObjectData = (ProIntegrationObjectData) integrationObject.getObjectData();
            if (StringUtils.isBlank(proIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId())) {
                throw new ApplicationException(String.format("Integration object with header %s doesn't have link to tracked object!", proIntegrationObjectData.getHeader()));
            }
            // The tracked object id is checked for blank; a dangling id that finds no tracked
            // object skips the link.
            trackedObject = trackedObjectDao.getById(proIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId());
            if (trackedObject != null) {
                createTicketToTrackedObjectLink(ticket, trackedObject);
            }
        } else {
            CpiAlertMetadata cpiAlertMetadata = (CpiAlertMetadata) alert.getConcreteAlertMetadata();
            if (cpiAlertMetadata.getScenarioMetadata() == null || cpiAlertMetadata.getScenarioMetadata().getRelatedIntegrationObjectId() == null) {
                throw new ApplicationException(String.format("Alert with id %s is not related to any integration object!", alert.getId()));
            }
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setInitObjectData(true);
            integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
            integrationObjectSearchCriteria.setAgentId(agent.getId());
            integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(cpiAlertMetadata.getScenarioMetadata().getRelatedIntegrationObjectId()));
            List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, true);
            integrationObject = integrationObjects.get(0);
            // The CPI path reads object data through getConcreteObjectData rather than a cast, and
            // names the object by its title if the tracked object id is blank.
            CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);
            if (StringUtils.isBlank(cpiIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId())) {
                throw new ApplicationException(String.format("Integration object with title %s doesn't have link to tracked object!", cpiIntegrationObjectData.getTitle()));
            }
            // As on the PRO path, a non-blank id that finds no tracked object only skips the link;
            // it does not fail.
            trackedObject = trackedObjectDao.getById(cpiIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId());
            // create ticket tracked object links
            if (trackedObject != null) {
                createTicketToTrackedObjectLink(ticket, trackedObject);
            }
        }

        // link tickets that delivered the current source state
        if (trackedObject != null) {
            // Runs after the ticket's own link is written, and only when a tracked object exists;
            // it passes that single tracked object id.
            ticketLinkingService.lookupAndLinkTicketsThatDeliveredCurrentSourceState(
                    ticket.getId(), Collections.singletonList(trackedObject.getId()),
                    true
            );
        }

        // Holds just the one inbound message built below, which is all that grouping receives.
        List<Message> messages = new ArrayList<>();

        try {
            // create inbound message DTO
            ProUploadedMessageDto inboundMessageDto = new ProUploadedMessageDto();
            // The payload is the ticket's inbound text encoded as UTF-8, with that encoding
            // recorded beside the bytes so they decode the same way.
            ByteArray payload = new ByteArray();
            payload.setEncoding("UTF-8");
            if (ticket.getInboundMessage() == null) {
                throw new ApplicationException("Inbound message payload must be defined");
            }
            payload.setBytes(
                    ticket.getInboundMessage().getBytes(StandardCharsets.UTF_8));
            inboundMessageDto.setPayload(payload);
            // These are defaults: on PRO, when a SOAP envelope is found, the processing type is
            // replaced by the one in its parsed headers.
            inboundMessageDto.setProcessingType(ProcessingType.EXACTLY_ONCE);
            inboundMessageDto.setOrderNumber("1");

            if (agent.getPlatform().equals(Platform.PRO)) {
                // PRO messages use stage 1; all other platforms use stage 0.
                inboundMessageDto.setStage(1);

                // get inbound message payload from alert to retrieve message headers
                String soapEnvelopString = null;
                // Only the first attachment named inboundMessagePayload is used, since the loop
                // breaks after it. If none matches, the headers fall back to the integration
                // object.
                for (BlobStoreEntry attachment : alert.getAttachments()) {
                    if ("inboundMessagePayload".equals(attachment.getDeserializedAdditionalData().getName())) {
                        // The entry is fetched again by id, and stringifyPayload must run before
                        // getStringifiedPayload is read.
                        BlobStoreEntry inboundMessagePayload = blobStoreEntryDao.getById(attachment.getId());
                        inboundMessagePayload.stringifyPayload();
                        String stringifiedPayload = inboundMessagePayload.getStringifiedPayload();
                        // Keeps the text from the first "<SOAP:Envelope" up to the closing tag and
                        // appends the tag again, dropping anything around the envelope. For
                        // example, "pre<SOAP:Envelope>x</SOAP:Envelope>post" becomes
                        // "<SOAP:Envelope>x</SOAP:Envelope>".
                        soapEnvelopString = stringifiedPayload.substring(stringifiedPayload.indexOf("<SOAP:Envelope"), stringifiedPayload.indexOf("</SOAP:Envelope>")) + "</SOAP:Envelope>";
                        break;
                    }
                }
                if (soapEnvelopString != null) {
                    // Sender, receiver, interface and processing type all come from the parsed
                    // envelope headers.
                    MessageHeadersDto messageHeadersDto = MessageHeadersUtils.parseMessageHeaders(soapEnvelopString);
                    inboundMessageDto.setSenderParty(messageHeadersDto.getFrom().getPartyID());
                    inboundMessageDto.setSenderService(messageHeadersDto.getFrom().getComponentID());
                    inboundMessageDto.setInterfaceName(messageHeadersDto.getInterfaceInfo().getName());
                    inboundMessageDto.setInterfaceNamespace(messageHeadersDto.getInterfaceInfo().getNamespace());
                    inboundMessageDto.setReceiverParty(messageHeadersDto.getTo().getPartyID());
                    inboundMessageDto.setReceiverService(messageHeadersDto.getTo().getComponentID());
                    inboundMessageDto.setProcessingType(messageHeadersDto.getProcessingType());
                    String dynamicConfigurationsString = DynamicConfigurationUtils.parseDynamicConfigurations(soapEnvelopString);
                    // Dynamic configuration is attached only when parsing yields a non-empty
                    // string; otherwise the DTO carries none.
                    if (StringUtils.isNotEmpty(dynamicConfigurationsString)) {
                        ByteArray dynamicConfiguration = new ByteArray();
                        dynamicConfiguration.setEncoding("UTF-8");
                        dynamicConfiguration.setBytes(dynamicConfigurationsString.getBytes(StandardCharsets.UTF_8));
                        inboundMessageDto.setDynamicConfiguration(dynamicConfiguration);
                    }
                } else {
                    // init message headers from Integration object
                    ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
                    inboundMessageDto.setSenderParty(proIntegrationObjectData.getHeader().getSenderPartyID());
                    inboundMessageDto.setSenderService(proIntegrationObjectData.getHeader().getSenderComponentID());
                    inboundMessageDto.setInterfaceName(proIntegrationObjectData.getHeader().getInterfaceName());
                    inboundMessageDto.setInterfaceNamespace(proIntegrationObjectData.getHeader().getInterfaceNamespace());
                }


            } else {
                // Non-PRO agents get stage 0 and the fixed value "STUB" in all six party, service
                // and interface fields.
                inboundMessageDto.setStage(0);
                inboundMessageDto.setSenderParty("STUB");
                inboundMessageDto.setSenderService("STUB");
                inboundMessageDto.setInterfaceName("STUB");
                inboundMessageDto.setInterfaceNamespace("STUB");
                inboundMessageDto.setReceiverParty("STUB");
                inboundMessageDto.setReceiverService("STUB");
            }

            // Each call gets a fresh random UUID, together with the resolved agent, integration
            // object and current user.
            Message inboundMessage = messageProcessor.processInboundMessage(agent, inboundMessageDto, UUID.randomUUID().toString(),
                    false, integrationObject, null, currentUser, "AUTO", "AUTO", null);
            messages.add(inboundMessage);

        } catch (IOException ex) {
            // An IOException from building the message is logged and rethrown wrapped in
            // ApplicationException, with the cause kept.
            log.error("Error occurred while creating test case messages: " + ex.getMessage(), ex);
            throw new ApplicationException("Error occurred while creating test case messages: " + ex.getMessage(), ex);
        }

        // Groups the one-message list with the integration object. The result maps each key to a
        // pair made of a message list and a further map of message lists.
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> filteredGroupedMessages = MessageGroupProcessor.groupAndFilterMessagesForTestCaseCreation(messages, 1, true, integrationObject);
        // The type is fixed to REGRESSION, so validateOrderNumber always receives false for its
        // baseline flag.
        TestCaseType testCaseType = TestCaseType.REGRESSION;

        orderNumberProcessor.validateOrderNumber(integrationObject, filteredGroupedMessages, TestCaseType.BASELINE.equals(testCaseType), null);
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        // Looks up agents whose system id matches the one recorded on the integration object.
        agentSearchCriteria.setAgentSystemIds(Collections.singletonList(integrationObject.getAgentSystemId()));
        List<Agent> agents = agentSearchService.searchByCriteria(agentSearchCriteria, true);
        List<String> testObjectIds;
        // The test case is linked to the integration object only when three things hold: the
        // object is not deleted, an agent with its system id exists, and the first such agent is
        // not a production system. In every other case a warning is logged and the list stays
        // empty.
        if (integrationObject.isDeleted()) {
            log.warn("The integration object {} ({}) is deleted, so, test case won't be linked with it automatically.",
                    integrationObject.getTitle(), integrationObject.getAgentSystemId());
            testObjectIds = new ArrayList<>();
        } else if (CollectionUtils.isEmpty(agents)) {
            log.warn("The agent {} wasn't found.", integrationObject.getAgentSystemId());
            testObjectIds = new ArrayList<>();
        } else if (agents.get(0).getDeserializedAdditionalData().isProductionSystem()) {
            log.warn("The agent {} is production system, so, test case won't be linked with it automatically.",
                    integrationObject.getAgentSystemId());
            testObjectIds = new ArrayList<>();
        } else {
            testObjectIds = Collections.singletonList(integrationObject.getId());
        }
        // Messages are persisted before test cases are created from the same grouped map.
        messageProcessor.persistPreparedMessages(filteredGroupedMessages);
        // The request always carries the integration object id as agent object id, even when
        // testObjectIds is empty. It also gets a new random group id and the alert agent's
        // confidential-data flag.
        Map<String, TestCase> testCasesMap = commonTestCaseCreationService.createTestCases(
                TestCaseCreationRequest
                        .builder()
                        .filteredGroupedMessagesForTestcaseCreation(filteredGroupedMessages)
                        .agentObjectId(integrationObject.getId())
                        .hasConfidentialData(agent.isHasConfidentialData())
                        .testObjectIds(testObjectIds)
                        .agent(agent)
                        .creatorUserName(currentUser.getName())
                        .testcaseTitle("Alert Testcase")
                        .testcaseType(testCaseType)
                        .groupId(UUID.randomUUID().toString())
                        .sourceOfData(initSourceOfDataFromAlert(alert))
                        .migratedFromProToCpi(false)
                        .batchMode(true)
                        .build()
        );

        // Returns the map's values as a new list; the keys are dropped.
        return new ArrayList<>(testCasesMap.values());
    }

    /**
     * Validates the license for this one tracked object against the ticket's type, main landscape
     * and organization before inserting. The link is marked attached at the current time and
     * carries the tracked object's group id.
     */
    private void createTicketToTrackedObjectLink(Ticket ticket, TrackedObject trackedObject) {
        licenseService.validateDevOpsOrMigrationObjectLicense(
                Collections.singletonList(trackedObject),
                ticket.getTicketType(),
                ticket.getMainLandscapeId(),
                ticket.getOrganizationId(),
                true
        );
        TicketToTrackedObjectLink ticketToTrackedObjectLink = new TicketToTrackedObjectLink();
        ticketToTrackedObjectLink.setTicketId(ticket.getId());
        ticketToTrackedObjectLink.setTrackedObjectId(trackedObject.getId());
        ticketToTrackedObjectLink.setGroupId(trackedObject.getGroupId());
        ticketToTrackedObjectLink.setAttached(true);
        ticketToTrackedObjectLink.setAttachedAt(new Date());
        ticketDao.insertTicketToTrackedObjectLink(ticketToTrackedObjectLink);
    }

    /**
     * Marks the source as an alert, using the alert's creation date and the current time as the
     * last change date; no messages count as manually appended.
     */
    private SourceOfData initSourceOfDataFromAlert(Alert alert) {
        return SourceOfData.builder()
                .hasManuallyAppendedMessages(false)
                .creationDate(alert.getCreationDate())
                .testCaseSourceDataType(TestCaseSourceDataType.ALERT)
                .lastChangeDate(new Date())
                .build();
    }

}
