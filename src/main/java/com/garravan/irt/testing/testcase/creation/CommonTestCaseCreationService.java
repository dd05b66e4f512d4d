/*
 * Builds test cases for an organization from grouped inbound and outbound messages that a
 * TestCaseCreationRequest supplies, then persists them together with their links and audit
 * entries. The request's test objects are loaded and checked, and the agents of their systems are
 * loaded so that test objects on production systems can be excluded. Each message group is merged
 * into the test case for its message and partner pair, and its messages are reassigned to that
 * test case. Once all groups are processed, file attributes are calculated, progress events are
 * published and every audit entry collected during the run is saved in one call. The public entry
 * points differ only in whether a licence check runs first.
 */
package com.garravan.irt.testing.testcase.creation;

import com.garravan.commons.HashBuilder;
import com.garravan.commons.Utils;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.SourceOfData;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestCaseSourceDataType;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEvent;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEventType;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.service.organizationprogress.OrganizationProgressNotifier;
import com.garravan.irt.testing.testcase.FileAttributesCalculator;
import com.garravan.irt.testing.testcase.creation.domain.SourceOfDataDescriptionConfig;
import com.garravan.irt.testing.testcase.creation.domain.SourceOfDataDescriptionCreatorPerPlatform;
import com.garravan.irt.testing.testcase.creation.dto.TestCaseCreationRequest;
import com.garravan.irt.testing.testcase.message.MessageDataService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class CommonTestCaseCreationService {

    private final TestCaseDao testCaseDao;

    private final MessageDao messageDao;

    private final IntegrationObjectSearchService integrationObjectSearchService;

    private final AgentSearchService agentSearchService;

    private final MessageDataService messageDataService;

    private final AuditService auditService;

    private final OrganizationProgressNotifier organizationProgressNotifier;

    private final FileAttributesCalculator fileAttributesCalculator;

    /**
     * Called only by createTestCasesWithValidationStep; createTestCases skips it.
     */
    private final TestCaseLicenceValidator testCaseLicenceValidator;

    /**
     * Built once when the service is created. For each source data type it holds one description
     * template per platform, and setSourceOfData reads it.
     */
    private final Map<TestCaseSourceDataType, SourceOfDataDescriptionCreatorPerPlatform> testCaseSourceDataTypeToSourceOfDataDescriptionCreationPerPlatform = SourceOfDataDescriptionConfig.testCaseSourceDataTypeToSourceOfDataTemplatePerPlatform();

    public Map<String, TestCase> createTestCases(TestCaseCreationRequest testCaseCreationRequest) {
        return this.createTestCasesInternal(testCaseCreationRequest);
    }

    /**
     * The licence check runs before anything is loaded or written, so if it throws, no test case,
     * link or audit entry is created.
     */
    public Map<String, TestCase> createTestCasesWithValidationStep(TestCaseCreationRequest testCaseCreationRequest) {
        testCaseLicenceValidator.validateLicenseForTestCaseCreation(testCaseCreationRequest.getAgent().getPlatform(),
            testCaseCreationRequest.isMigratedFromProToCpi(),
            testCaseCreationRequest.getAgent().getOrganizationId(),
            testCaseCreationRequest.isBatchMode()
        );

        return createTestCasesInternal(testCaseCreationRequest);
    }

    /**
     * Produces a map from a message-and-partner hash to the test case created for that pair. All
     * test cases share one processing type, one agent object id and one test case audit entry.
     * Every inbound group in the request adds one message audit entry of its own.
     */
    private Map<String, TestCase> createTestCasesInternal(TestCaseCreationRequest testCaseCreationRequest) {
        String organizationId = testCaseCreationRequest.getAgent().getOrganizationId();
        List<String> testObjectIds = testCaseCreationRequest.getTestObjectIds();

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(testObjectIds);
        integrationObjectSearchCriteria.setInitObjectData(true);
        List<IntegrationObject> testIntegrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, testCaseCreationRequest.isBatchMode());

        // Runs on the complete loaded list, before production test objects are filtered out, so
        // deleted or unknown ids fail the whole request even if they would later have been
        // excluded.
        validateRequestedTestObjects(testObjectIds, testIntegrationObjects);
        IntegrationObject agentIntegrationObject = identifyAgentIntegrationObject(testIntegrationObjects, testCaseCreationRequest, organizationId);

        // Collects the distinct agent system ids of the test objects so that their agents can be
        // loaded in one search.
        Set<String> testSystemIds = Utils.getValuesSet(testIntegrationObjects, IntegrationObject::getAgentSystemId);

        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentSystemIds(new ArrayList<>(testSystemIds));
        List<Agent> agents = agentSearchService.searchByCriteria(agentSearchCriteria, testCaseCreationRequest.isBatchMode());

        // If two agents share a system id, the merge function keeps the later one instead of
        // throwing on the duplicate key. The resulting map cannot be modified.
        Map<String, Agent> agentSystemIdToAgentMap = agents.stream()
                .collect(Collectors.collectingAndThen(
                        Collectors.toMap(Agent::getSystemId, Function.identity(), (agentExisting, agentReplacement) -> agentReplacement),
                        Collections::unmodifiableMap
                ));

        // Only a null check. When the request has no test object ids, the agent predicate never
        // runs, so neither the missing-agent check nor the confidential-data check applies.
        if (Optional.ofNullable(testObjectIds).isPresent()) {
            // Keeps only test objects whose agent is not a production system, and these are the
            // ids linked to each new test case. The predicate can also throw and abort the request
            // before anything is written.
            testObjectIds = testIntegrationObjects.stream()
                    .filter(filterIntegrationObjectsAccordingToAgent(agentSystemIdToAgentMap, testCaseCreationRequest))
                    .map(IntegrationObject::getId)
                    .collect(Collectors.toList());
        }

        // Computed once from the agent object and the first message group, then applied to every
        // test case built below.
        ProcessingType testCaseProcessingType = identifyTestCaseProcessingType(
                testCaseCreationRequest.getAgentObjectId(), organizationId,
                testCaseCreationRequest.getFilteredGroupedMessagesForTestcaseCreation(), testCaseCreationRequest.isBatchMode()
        );

        Map<String, TestCase> createdTestCases = new HashMap<>();

        // Stays null until the first new test case is created, so a request that creates no test
        // case adds no test case audit entry.
        AuditEntry testCaseAuditEntry = null;

        List<AuditEntry> auditEntriesToInsert = new ArrayList<>();
        // Each value pairs the group's inbound messages with its outbound messages, grouped by
        // key. The first inbound message is read directly, so each group must hold at least one.
        for (Pair<List<Message>, Map<String, List<Message>>> messageGroup : testCaseCreationRequest.getFilteredGroupedMessagesForTestcaseCreation().values()) {
            List<Message> inboundMessages = messageGroup.getLeft();
            String messageProperty = inboundMessages.get(0).getDeserializedAdditionalData().getMessage();
            String partnerProperty = inboundMessages.get(0).getDeserializedAdditionalData().getPartner();
            // Every inbound message in a group must carry the message and partner values of the
            // first one, because those two values pick the test case the group belongs to.
            for (Message inboundMessage : inboundMessages) {
                if (!Objects.equals(messageProperty, inboundMessage.getDeserializedAdditionalData().getMessage())) {
                    throw new ApplicationException(
                            String.format(
                                    "Message property of all inbound messages in one group must be the same. But %s not equals to %s",
                                    messageProperty, inboundMessage.getDeserializedAdditionalData().getMessage()
                            )
                    );
                }
                if (!Objects.equals(partnerProperty, inboundMessage.getDeserializedAdditionalData().getPartner())) {
                    throw new ApplicationException(
                            String.format(
                                    "Partner property of all inbound messages in one group must be the same. But %s not equals to %s",
                                    partnerProperty, inboundMessage.getDeserializedAdditionalData().getPartner()
                            )
                    );
                }
            }
            Map<String, List<Message>> outboundMessageGroups = messageGroup.getRight();

            TestCase testCase;
            // The key combines message and partner. For example, groups (ORDERS, P1), (ORDERS, P1)
            // and (INVOICE, P2) give two test cases: the second group reuses the first one's test
            // case, and the loop still makes three message audit entries.
            String testCaseHash = HashBuilder.init()
                    .append(messageProperty)
                    .append(partnerProperty)
                    .build();
            if (createdTestCases.containsKey(testCaseHash)) {
                testCase = createdTestCases.get(testCaseHash);
            } else {
                testCase = new TestCase();

                // Stored before it is populated or inserted, so a later group with the same key
                // gets this same instance.
                createdTestCases.put(testCaseHash, testCase);

                testCase.setOrganizationId(organizationId);
                testCase.setAgentObjectId(testCaseCreationRequest.getAgentObjectId());
                testCase.setCreationDate(new Date());
                testCase.setCreatedBy(testCaseCreationRequest.getCreatorUserName());
                testCase.setProcessingType(testCaseProcessingType);
                testCase.setTitle(testCaseCreationRequest.getTestcaseTitle());
                testCase.setTestCaseType(testCaseCreationRequest.getTestcaseType());
                testCase.setHasConfidentialData(testCaseCreationRequest.getAgent().isHasConfidentialData());
                testCase.setAgentSystemId(testCaseCreationRequest.getAgent().getSystemId());
                testCase.setMessage(messageProperty);
                testCase.setPartner(partnerProperty);
                testCase.setLandscapeId(testCaseCreationRequest.getLandscapeId());
                testCase.getDeserializedAdditionalData().setAgentId(testCaseCreationRequest.getAgent().getId());
                testCase.getDeserializedAdditionalData().setMigratedFromProToCpi(testCaseCreationRequest.isMigratedFromProToCpi());
                // Fills in the test case's deserialized additional data, which
                // serializeAdditionalData below turns into the stored form.
                testCase.getDeserializedAdditionalData().setSourcePiTestCaseCreationDate(testCaseCreationRequest.getSourcePiTestCaseCreationDate());

                if (StringUtils.isNotBlank(testCaseCreationRequest.getArchivePath())) {
                    testCase.getDeserializedAdditionalData().setSourceArchivePath(testCaseCreationRequest.getArchivePath());
                }

                // Also a plain null check. Without a source of data, the additional data holds
                // none.
                if (Optional.ofNullable(testCaseCreationRequest.getSourceOfData()).isPresent()) {
                    setSourceOfData(testCaseCreationRequest.getSourceOfData(), testCase, agentIntegrationObject, testCaseCreationRequest.getAgent());
                }
                // Must happen after every additional-data setter and before the insert; otherwise
                // the stored additional data would miss these values.
                testCase.serializeAdditionalData();

                // The template link, the test object links and the message updates below all use
                // testCase.getId() after this insert.
                testCaseDao.insert(testCase);

                if (StringUtils.isNotBlank(testCaseCreationRequest.getTestingTemplateId())) {
                    testCaseDao.addLinkToTestingTemplate(
                            testCase.getId(),
                            testCaseCreationRequest.getTestingTemplateId()
                    );
                }

                // One audit entry covers all test cases created in this call. Its header is set
                // after the loop, once the count is known.
                if (testCaseAuditEntry == null) {
                    testCaseAuditEntry = AuditService.objectLifecycleAuditEntry(
                            testCaseCreationRequest.getCreatorUserName(),
                            EventName.CREATED,
                            null,
                            testCaseCreationRequest.getGroupId(),
                            organizationId
                    );
                }
                AuditService.addTestCaseLinkToAuditEntry(testCaseAuditEntry, testCase);

                // A null id list becomes empty, so no links are added. Each new test case gets a
                // link to every test object that survived the production filter.
                CollectionUtils.emptyIfNull(testObjectIds).forEach(
                        testObjectId -> testCaseDao.addLinkToTestObject(testCase.getId(), testObjectId)
                );
            }

            // One entry per message group. It links the group's test case and every inbound and
            // outbound message in the group, so a merged test case appears in several message
            // entries.
            AuditEntry messageAuditEntry = AuditService.objectLifecycleAuditEntry(
                    testCaseCreationRequest.getCreatorUserName(),
                    EventName.CREATED,
                    "Messages were created",
                    testCaseCreationRequest.getGroupId(),
                    organizationId
            );
            AuditService.addTestCaseLinkToAuditEntry(messageAuditEntry, testCase);
            String testCaseId = testCase.getId();
            for (Message inboundMessage : inboundMessages) {
                inboundMessage.setTestCaseId(testCaseId);
                // Clears the recording request id so that the message now belongs only to the test
                // case.
                inboundMessage.setRecordingRequestId(null);

                // The data service is called before the DAO update for each message, and outbound
                // messages below follow the same order.
                messageDataService.insertOrUpdateByMessageAdditionalDataBatchMode(inboundMessage);

                messageDao.update(inboundMessage);

                AuditService.addMessageLinkToAuditEntry(messageAuditEntry, inboundMessage);
            }
            for (List<Message> outboundMessageGroup : outboundMessageGroups.values()) {
                for (Message outbound : outboundMessageGroup) {
                    outbound.setTestCaseId(testCaseId);
                    outbound.setRecordingRequestId(null);

                    // Outbound messages take the group's message and partner values, overwriting
                    // their own, so they match the test case key. They are serialized so that the
                    // overwrite reaches the stored additional data.
                    outbound.getDeserializedAdditionalData().setPartner(partnerProperty);
                    outbound.getDeserializedAdditionalData().setMessage(messageProperty);
                    outbound.serializeAdditionalData();

                    messageDataService.insertOrUpdateByMessageAdditionalDataBatchMode(outbound);

                    messageDao.update(outbound);

                    AuditService.addMessageLinkToAuditEntry(messageAuditEntry, outbound);
                }
            }
            auditEntriesToInsert.add(messageAuditEntry);
        }

        // Runs after every group's messages have been assigned to their test cases, once per
        // distinct test case, not once per group.
        for (TestCase createdTestCase : createdTestCases.values()) {
            fileAttributesCalculator.calculateFileTypeAndEncoding(
                    createdTestCase.getId(),
                    false,
                    organizationId
            );
        }

        // Both events can be published in one call if the created test cases have both kinds of
        // agent object. A test case whose getAgentObject returns null counts toward neither.
        if (MapUtils.isNotEmpty(createdTestCases)) {
            boolean hasEventMesh = createdTestCases.values().stream()
                    .anyMatch(testCase -> testCase.getAgentObject() != null && IntegrationObjectType.EVENT_MESH.equals(testCase.getAgentObject().getObjectType()));
            boolean hasOtherType = createdTestCases.values().stream()
                    .anyMatch(testCase -> testCase.getAgentObject() != null && !IntegrationObjectType.EVENT_MESH.equals(testCase.getAgentObject().getObjectType()));

            if (hasEventMesh) {
                organizationProgressNotifier.publishEvent(
                        new OrganizationProgressEvent(
                                organizationId,
                                OrganizationProgressEventType.EM_TEST_CASE_CREATED
                        )
                );
            }

            if (hasOtherType) {
                organizationProgressNotifier.publishEvent(
                        new OrganizationProgressEvent(
                                organizationId,
                                OrganizationProgressEventType.TEST_CASE_CREATED
                        )
                );
            }
        }

        if (testCaseAuditEntry != null) {
            // The header is plural only when the map holds more than one test case. Groups merged
            // into one test case still produce the singular header.
            if (createdTestCases.size() > 1) {
                testCaseAuditEntry.setMessageHeader("Test Cases were created");
            } else {
                testCaseAuditEntry.setMessageHeader("Test Case was created");
            }
            // Added after the message entries, so it comes last in the list passed to the batch
            // save.
            auditEntriesToInsert.add(testCaseAuditEntry);
        }

        // All audit entries are saved in this single call, after the test cases and messages are
        // written. A failure earlier in the method means none of them is saved.
        auditService.saveInTheSameTransactionWithBatchMode(auditEntriesToInsert);

        return createdTestCases;
    }

    /**
     * Prefers the agent object if it is among the loaded test objects, which avoids a second
     * lookup. Otherwise it fetches the object by id in the organization. Each loaded object must
     * have a non-null id because equals is called on it.
     */
    private IntegrationObject identifyAgentIntegrationObject(List<IntegrationObject> testIntegrationObjects, TestCaseCreationRequest testCaseCreationRequest, String organizationId) {
        return testIntegrationObjects.stream()
                .filter(testIntegrationObject -> testIntegrationObject.getId().equals(testCaseCreationRequest.getAgentObjectId()))
                .findFirst()
                .orElseGet(() -> integrationObjectSearchService.getIntegrationObjectById(testCaseCreationRequest.getAgentObjectId(), organizationId));
    }

    /**
     * The returned predicate keeps non-production test objects and throws instead of filtering in
     * two cases: the test object's system has no loaded agent, or the request has confidential
     * data and that agent is not a secured test system.
     */
    private Predicate<IntegrationObject> filterIntegrationObjectsAccordingToAgent(Map<String, Agent> agentSystemIdToAgentMap, TestCaseCreationRequest testCaseCreationRequest) {
        return integrationObject -> {
            Agent testObjectAgent = agentSystemIdToAgentMap.get(integrationObject.getAgentSystemId());
            if (testObjectAgent == null) {
                throw new ApplicationException(String.format("Agent with system id %s not found", integrationObject.getAgentSystemId()));
            }
            if (testCaseCreationRequest.isHasConfidentialData() && !testObjectAgent.isSecuredTestSystem()) {
                throw new ApplicationException(String.format("Agent %s has confidential data and all test systems should be secured but %s is not secured", integrationObject.getAgentSystemId(), testObjectAgent.getSystemId()));
            }
            // Production systems are silently dropped, not rejected, so they get no test object
            // link.
            if (testObjectAgent.getDeserializedAdditionalData().isProductionSystem()) {
                return false;
            }
            return true;
        };
    }

    /**
     * Defaults to UNDEFINED and returns it on any exception, which is only logged. This covers an
     * empty search result, where get(0) fails.
     */
    private ProcessingType identifyTestCaseProcessingType(String agentObjectId, String organizationId, Map<String, Pair<List<Message>, Map<String, List<Message>>>> filteredGroupedMessagesForTestcaseCreation, boolean batchMode) {
        ProcessingType testCaseProcessingType = ProcessingType.UNDEFINED;
        try {
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(agentObjectId));
            integrationObjectSearchCriteria.setInitObjectData(true);
            IntegrationObject agentIntegrationObject = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode).get(0);
            // For receiver determination objects, the type comes from the first message group's
            // inbound messages, which must all agree. Other groups are not checked here. An empty
            // group map keeps UNDEFINED.
            if (IntegrationObjectType.RECEIVER_DETERMINATION.equals(agentIntegrationObject.getObjectType())) {
                List<Pair<List<Message>, Map<String, List<Message>>>> messageGroups = new ArrayList<>(filteredGroupedMessagesForTestcaseCreation.values());
                if (CollectionUtils.isEmpty(messageGroups)) {
                    return testCaseProcessingType;
                }
                Pair<List<Message>, Map<String, List<Message>>> messageMapPair = messageGroups.get(0);
                List<Message> inboundMessages = messageMapPair.getLeft();
                testCaseProcessingType = inboundMessages.get(0).getProcessingType();
                for (Message inboundMessage : inboundMessages) {
                    if (!Objects.equals(testCaseProcessingType, inboundMessage.getProcessingType())) {
                        throw new ApplicationException(
                                String.format(
                                        "Processing type of all inbound messages in one group must be the same. But %s not equals to %s",
                                        testCaseProcessingType,
                                        inboundMessage.getProcessingType()
                                )
                        );
                    }
                }
            } else if (agentIntegrationObject.getProObjectDataId() != null) {
                ProIntegrationObjectData proIntegrationObjectData = agentIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
                testCaseProcessingType = proIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType();
            }
        } catch (Exception ex) {
            log.error("Cannot identify testCaseProcessingType: ", ex);
        }
        return testCaseProcessingType;
    }

    /**
     * The description is filled in only when the map has templates for the source data type. The
     * source of data is attached to the test case either way.
     */
    private void setSourceOfData(SourceOfData sourceOfData, TestCase testCase, IntegrationObject agentIntegrationObject, Agent agent) {
        if (Optional.ofNullable(testCaseSourceDataTypeToSourceOfDataDescriptionCreationPerPlatform.get(sourceOfData.getTestCaseSourceDataType())).isPresent()) {
            setAdditionalInformationToSourceOfDataAccordingToPlatform(
                    sourceOfData,
                    agentIntegrationObject,
                    testCaseSourceDataTypeToSourceOfDataDescriptionCreationPerPlatform.get(sourceOfData.getTestCaseSourceDataType()).get(Platform.CPI),
                    testCaseSourceDataTypeToSourceOfDataDescriptionCreationPerPlatform.get(sourceOfData.getTestCaseSourceDataType()).get(Platform.PRO),
                    agent
            );
        }
        testCase.getDeserializedAdditionalData().setSourceOfData(sourceOfData);
    }

    /**
     * The CPI and PRO branches set the integration object name, and the CPI branch also sets the
     * deployed version, before the template runs, so these values are already on the object the
     * template receives. Other platforms leave the source of data unchanged.
     */
    private void setAdditionalInformationToSourceOfDataAccordingToPlatform(
            SourceOfData sourceOfData,
            IntegrationObject integrationObject,
            BiFunction<SourceOfData, Agent, String> cpiDisplayTemplate,
            BiFunction<SourceOfData, Agent, String> proDisplayTemplate,
            Agent agent) {
        switch (agent.getPlatform()) {
            case CPI:
                sourceOfData.setDeployedVersion(integrationObject.getCpiIntegrationObjectData().getVersion());
                sourceOfData.setIntegrationObjectName(integrationObject.getCpiIntegrationObjectData().getTechnicalName());
                sourceOfData.setSourceOfDataFormattedDescription(cpiDisplayTemplate.apply(sourceOfData, agent));
                break;
            case PRO:
                // For PRO the name comes from the string form of the PRO object data header, and
                // no deployed version is set.
                sourceOfData.setIntegrationObjectName(integrationObject.getProIntegrationObjectData().getHeader().toString());
                sourceOfData.setSourceOfDataFormattedDescription(proDisplayTemplate.apply(sourceOfData, agent));
                break;
            default:
                break;
        }
    }

    /**
     * Gathers every problem with the requested test objects before throwing, so a single exception
     * reports both kinds. A null or empty id list skips every check.
     */
    private void validateRequestedTestObjects(List<String> testObjectIds,
                                              List<IntegrationObject> loadedTestIntegrationObjects) {
        if (CollectionUtils.isEmpty(testObjectIds)) {
            return;
        }

        List<IntegrationObject> deletedTestIntegrationObjects = loadedTestIntegrationObjects.stream().filter(IntegrationObject::isDeleted).toList();
        Set<String> loadedTestObjectIds = Utils.getValuesSet(loadedTestIntegrationObjects, AbstractEntity::getId);
        // Duplicates are removed so that a missing id is reported once even if it was requested
        // several times.
        List<String> notFoundTestObjectIds = testObjectIds.stream()
                .distinct()
                .filter(testObjectId -> !loadedTestObjectIds.contains(testObjectId))
                .toList();

        if (CollectionUtils.isEmpty(deletedTestIntegrationObjects) && CollectionUtils.isEmpty(notFoundTestObjectIds)) {
            return;
        }

        // For example, if a, b, b and c are requested and only a (deleted, titled T on system S)
        // and c are loaded, the message ends with: "the following test objects are deleted: T (S);
        // the following test objects don't exist: b".
        List<String> problems = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(deletedTestIntegrationObjects)) {
            problems.add(
                    String.format(
                            "the following test objects are deleted: %s",
                            deletedTestIntegrationObjects.stream()
                                    .map(integrationObject -> String.format("%s (%s)", integrationObject.getTitle(), integrationObject.getAgentSystemId()))
                                    .collect(Collectors.joining(", "))
                    )
            );
        }
        if (CollectionUtils.isNotEmpty(notFoundTestObjectIds)) {
            problems.add(
                    String.format(
                            "the following test objects don't exist: %s",
                            String.join(", ", notFoundTestObjectIds)
                    )
            );
        }

        throw new ApplicationException("Test cases can't be created because " + String.join("; ", problems));
    }

}
